/*
 * Builds numeric string ids by joining System.currentTimeMillis with a five-digit zero-padded
 * counter shared across threads. The counter is then trimmed or padded to reach the requested
 * length. createMessageId asks for 18 characters: the full 13-digit time plus all five counter
 * digits.
 */
package com.quavenia.im.util;

public class IDGenerator {

	private static int counter = 0;
	private static synchronized int nextCounter() {
		// After 99999 the counter restarts at 0, so values run 1, 2, ..., 99999, 0, 1 and always
		// fit five digits.
		if (counter == 99999) {
			counter = -1;
		}
		return ++counter;
	}
	
	public static String createMessageId(){
		return getIDByCurrentTime(18);
	}
	
	public static String getIDByCurrentTime(int length){
		String result = "";
		
		String timePart = String.valueOf(System.currentTimeMillis());
		String counterPart = nextPaddedCounter();
		// The case is the number of counter digits that fit after 13 time digits: length 16 gives
		// case 3 and keeps the last three, so counter 00042 contributes 042.
		switch (length - 13) {
		case 5:
			result = timePart + counterPart;
			break;
		case 4:
			result = timePart + counterPart.substring(counterPart.length() - 4);
			break;
		case 3:
			result = timePart + counterPart.substring(counterPart.length() - 3);
			break;
		case 2:
			result = timePart + counterPart.substring(counterPart.length() - 2);
			break;
		case 1:
			result = timePart + counterPart.substring(counterPart.length() - 1);
			break;
		default:
			// Length 13 lands here and returns the time alone. Above 18, zeros go between time and
			// counter, so 20 inserts two. Below 13, only the last length digits of the time are
			// kept, so 10 drops the first three.
			if (length > 13) {
				String zeroPadding = "";
				for(int i=0;i<length - 18;i++)	{
					zeroPadding += "0";
				}
				result = timePart + zeroPadding + counterPart;
			} else {
				result = timePart.substring(13 - length);
			}
			break;
		}
		
		return result;
	}
	
	private static synchronized String nextPaddedCounter() {
		int count = nextCounter();
		if (count < 10) {
			return "0000" + String.valueOf(count);
		} else if (count < 100) {
			return "000" + String.valueOf(count);
		} else if (count < 1000) {
			return "00" + String.valueOf(count);
		} else if (count < 10000) {
			return "0" + String.valueOf(count);
		} else {
			return String.valueOf(count);
		}
	}
}

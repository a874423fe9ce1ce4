/*
 * Orders contacts by their sort letters, placing "@" before everything and "#" after everything,
 * and comparing all other values as plain strings.
 */
package com.quavenia.im_demo.utils;

import com.quavenia.im_demo.models.Contact;

import java.util.Comparator;

public class PinyinComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact contactData1, Contact contactData2) {
        // Equal letters are checked first, so comparing "@" with "@" or "#" with "#" returns 0
        // rather than falling into the special cases.
        if (contactData1.getSortLetters().equals(contactData2.getSortLetters())) {
            return 0;
        } else if (contactData1.getSortLetters().equals("@")
                || contactData2.getSortLetters().equals("#")) {
            return -1;
        } else if (contactData1.getSortLetters().equals("#")
                || contactData2.getSortLetters().equals("@")) {
            return 1;
        } else {
            return contactData1.getSortLetters().compareTo(
                    contactData2.getSortLetters());
        }
    }
}

/*
 * Turns emoticon codes such as "[:D]" in text into inline images. A static block maps a
 * literal-match pattern for each code to its drawable. addSmiles scans a Spannable with every
 * pattern and attaches an ImageSpan over each match. getSmiledText wraps plain text before doing
 * this, and containsKey only reports whether any code occurs.
 */
package com.quavenia.im_demo.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.quavenia.im_demo.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileUtils {

    /**
     * Codes keep literal brackets and symbols; addPattern quotes them, so characters such as ( ) |
     * * + $ are not treated as regex syntax.
     */
    public static final String expression_1 = "[):]";
    public static final String expression_2 = "[:D]";
    public static final String expression_3 = "[;)]";
    public static final String expression_4 = "[:-o]";
    public static final String expression_5 = "[:p]";
    public static final String expression_6 = "[(H)]";
    public static final String expression_7 = "[:@]";
    public static final String expression_8 = "[:s]";
    public static final String expression_9 = "[:$]";
    public static final String expression_10 = "[:(]";
    public static final String expression_11 = "[:'(]";
    public static final String expression_12 = "[:|]";
    public static final String expression_13 = "[(a)]";
    public static final String expression_14 = "[8o|]";
    public static final String expression_15 = "[8-|]";
    public static final String expression_16 = "[+o(]";
    public static final String expression_17 = "[<o)]";
    public static final String expression_18 = "[|-)]";
    public static final String expression_19 = "[*-)]";
    public static final String expression_20 = "[:-#]";
    public static final String expression_21 = "[:-*]";
    public static final String expression_22 = "[^o)]";
    public static final String expression_23 = "[8-)]";
    public static final String expression_24 = "[(|)]";
    public static final String expression_25 = "[(u)]";
    public static final String expression_26 = "[(S)]";
    public static final String expression_27 = "[(*)]";
    public static final String expression_28 = "[(#)]";
    public static final String expression_29 = "[(R)]";
    public static final String expression_30 = "[({)]";
    public static final String expression_31 = "[(})]";
    public static final String expression_32 = "[(k)]";
    public static final String expression_33 = "[(F)]";
    public static final String expression_34 = "[(W)]";
    public static final String expression_35 = "[(D)]";

    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    /**
     * A HashMap gives no fixed order, so patterns are applied in an unspecified order. Each
     * pattern scans the whole text independently.
     */
    private static final Map<Pattern, Integer> emoticons = new HashMap<Pattern, Integer>();

    static {
        addPattern(emoticons, expression_1, R.drawable.expression_1);
        addPattern(emoticons, expression_2, R.drawable.expression_2);
        addPattern(emoticons, expression_3, R.drawable.expression_3);
        addPattern(emoticons, expression_4, R.drawable.expression_4);
        addPattern(emoticons, expression_5, R.drawable.expression_5);
        addPattern(emoticons, expression_6, R.drawable.expression_6);
        addPattern(emoticons, expression_7, R.drawable.expression_7);
        addPattern(emoticons, expression_8, R.drawable.expression_8);
        addPattern(emoticons, expression_9, R.drawable.expression_9);
        addPattern(emoticons, expression_10, R.drawable.expression_10);
        addPattern(emoticons, expression_11, R.drawable.expression_11);
        addPattern(emoticons, expression_12, R.drawable.expression_12);
        addPattern(emoticons, expression_13, R.drawable.expression_13);
        addPattern(emoticons, expression_14, R.drawable.expression_14);
        addPattern(emoticons, expression_15, R.drawable.expression_15);
        addPattern(emoticons, expression_16, R.drawable.expression_16);
        addPattern(emoticons, expression_17, R.drawable.expression_17);
        addPattern(emoticons, expression_18, R.drawable.expression_18);
        addPattern(emoticons, expression_19, R.drawable.expression_19);
        addPattern(emoticons, expression_20, R.drawable.expression_20);
        addPattern(emoticons, expression_21, R.drawable.expression_21);
        addPattern(emoticons, expression_22, R.drawable.expression_22);
        addPattern(emoticons, expression_23, R.drawable.expression_23);
        addPattern(emoticons, expression_24, R.drawable.expression_24);
        addPattern(emoticons, expression_25, R.drawable.expression_25);
        addPattern(emoticons, expression_26, R.drawable.expression_26);
        addPattern(emoticons, expression_27, R.drawable.expression_27);
        addPattern(emoticons, expression_28, R.drawable.expression_28);
        addPattern(emoticons, expression_29, R.drawable.expression_29);
        addPattern(emoticons, expression_30, R.drawable.expression_30);
        addPattern(emoticons, expression_31, R.drawable.expression_31);
        addPattern(emoticons, expression_32, R.drawable.expression_32);
        addPattern(emoticons, expression_33, R.drawable.expression_33);
        addPattern(emoticons, expression_34, R.drawable.expression_34);
        addPattern(emoticons, expression_35, R.drawable.expression_35);

    }

    private static void addPattern(Map<Pattern, Integer> map, String smile, int resource) {
        // Without Pattern.quote, "[(H)]" would compile to a character class matching a single
        // character instead of the five-character code.
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
    }

    /**
     * replace existing spannable with smiles
     */
    public static boolean addSmiles(Context context, Spannable spannable) {
        boolean hasChanges = false;
        for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            // Any number of occurrences of one code are each replaced.
            while (matcher.find()) {
                boolean set = true;
                // Image spans lying wholly inside the match are removed first, so running
                // addSmiles twice on the same text does not stack images. A span that reaches
                // outside the match leaves that occurrence unchanged.
                for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        set = false;
                        break;
                    }
                if (set) {
                    hasChanges = true;
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the code from
                    // joining the image span.
                    spannable.setSpan(new ImageSpan(context, entry.getValue()),
                            matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // True when at least one image span was set.
        return hasChanges;
    }

    /**
     * Uses find, so a code anywhere in key counts: "hi [:D]" returns true, not just an exact
     * "[:D]".
     */
    public static boolean containsKey(String key){
        boolean found = false;
        for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(key);
            if (matcher.find()) {
                found = true;
                break;
            }
        }

        return found;
    }

    public static Spannable getSmiledText(Context context, CharSequence text) {
        // A null input produces an empty Spannable instead of failing.
        if(text == null){
            text = "";
        }
        Spannable spannable = spannableFactory.newSpannable(text);
        addSmiles(context, spannable);
        return spannable;
    }

}

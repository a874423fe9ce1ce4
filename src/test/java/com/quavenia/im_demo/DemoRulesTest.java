/*
 * Checks, without opening any screen, the three rules the contacts index bar depends on.
 * DemoHelper.getSortLetter turns a name into its upper-case pinyin initial, or '#' when the name
 * starts with a digit. PinyinComparator orders those letters A to Z and puts '#' last.
 * ContactAdapter maps each section letter to its first row and each row back to its letter.
 */
package com.quavenia.im_demo;

import static org.junit.Assert.assertEquals;

import com.quavenia.im_demo.adapters.ContactAdapter;
import com.quavenia.im_demo.models.Contact;
import com.quavenia.im_demo.utils.PinyinComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules the contact list's index bar rests on: sort letters from pinyin, their order, and the sections. */
@RunWith(RobolectricTestRunner.class)
public class DemoRulesTest {

    /**
     * Sets the sort letter here because both the sort and the section lookups below work from
     * getSortLetters.
     */
    private static Contact contact(String name) {
        Contact c = new Contact(name);
        c.setSortLetters(DemoHelper.getSortLetter(name));
        return c;
    }

    @Test
    public void contactsAreFiledUnderTheirPinyinLetterAndFoundBySection() throws Exception {
        DemoHost.stub();
        assertEquals("Z", DemoHelper.getSortLetter("张伟"));
        assertEquals("B", DemoHelper.getSortLetter("bob"));
        assertEquals("#", DemoHelper.getSortLetter("9lives"));

        List<Contact> contacts = new ArrayList<Contact>();
        for (String name : new String[] {"zoe", "9lives", "张伟", "bob", "李雷"}) {
            contacts.add(contact(name));
        }
        Collections.sort(contacts, new PinyinComparator());
        StringBuilder letters = new StringBuilder();
        for (Contact c : contacts) {
            letters.append(c.getSortLetters());
        }
        // The five names sort to B, L, Z, Z, #. The two Z names end up next to each other, but
        // their order relative to each other is not checked.
        assertEquals("BLZZ#", letters.toString());

        ContactAdapter adapter = new ContactAdapter(DemoHost.app(), contacts, false);
        // A section resolves to the first row carrying that letter (Z gives 2, not 3). A letter
        // that no contact has gives -1, and a row maps back to its own letter.
        assertEquals(2, adapter.getPositionForSection('Z'));
        assertEquals(4, adapter.getPositionForSection('#'));
        assertEquals(-1, adapter.getPositionForSection('C'));
        assertEquals('Z', adapter.getSectionForPosition(3));
    }
}

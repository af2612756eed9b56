/*
 * Checks the static cache of group entries in GroupIntents: the cap on keys, how a lookup chooses
 * between JID, name and package, the newest-first list, removal, and how names are folded before
 * they become keys.
 */
package com.welnefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class GroupIntentsTest extends AppTest {

    @Test
    public void keepsTheNewest600Keys() {
        GroupIntents.Entry first = entry(WhatsApp.REGULAR, "10000@g.us", null);
        GroupIntents.Entry second = entry(WhatsApp.REGULAR, "10001@g.us", null);
        GroupIntents.remember(first);
        GroupIntents.remember(second);
        for (int i = 2; i < 600; i++) GroupIntents.remember(entry(WhatsApp.REGULAR, (10000 + i) + "@g.us", null));
        // Remembering first again makes it the newest, so the 601st key below evicts second, which
        // is now the oldest, and keeps first.
        GroupIntents.remember(first);
        GroupIntents.remember(entry(WhatsApp.REGULAR, "99999@g.us", null));
        assertSame(first, GroupIntents.find(WhatsApp.REGULAR, "10000@g.us", null));
        assertNull(GroupIntents.find(WhatsApp.REGULAR, "10001@g.us", null));
        assertEquals(600, GroupIntents.groupCount());
    }

    @Test
    public void findTriesJidBeforeNameAndTheRequestedPackageFirst() {
        GroupIntents.Entry byJid = entry(WhatsApp.REGULAR, GROUP, null);
        GroupIntents.Entry byName = entry(WhatsApp.REGULAR, null, "Team");
        // The bidi mark, the capitals and the trailing space fold away, leaving the same name as
        // "team".
        GroupIntents.Entry business = entry(WhatsApp.BUSINESS, null, "\u200fTEAM ");
        GroupIntents.remember(byJid);
        GroupIntents.remember(byName);
        GroupIntents.remember(business);
        // This name folds to empty, and the last assertion shows that an empty query does not
        // match it.
        GroupIntents.remember(entry(WhatsApp.REGULAR, null, " "));
        assertSame(byJid, GroupIntents.find(WhatsApp.REGULAR, GROUP, "Team"));
        // A name match in the requested package beats a JID match that is stored only under the
        // other package.
        assertSame(business, GroupIntents.find(WhatsApp.BUSINESS, GROUP, "team"));
        // An unknown package falls back to the stored packages, and the regular entry is returned
        // rather than the business one.
        assertSame(byName, GroupIntents.find("x", null, "team"));
        assertNull(GroupIntents.find(WhatsApp.REGULAR, null, "\u200e "));
    }

    @Test
    public void recentIsNewestFirstWithoutDuplicatesAndForgetDropsBothKeys() {
        GroupIntents.Entry both = entry(WhatsApp.REGULAR, GROUP, "Team");
        GroupIntents.Entry jidOnly = entry(WhatsApp.REGULAR, "12345@g.us", null);
        GroupIntents.remember(both);
        GroupIntents.remember(jidOnly);
        // The entry that holds both a JID and a name appears only once, and the argument caps the
        // list length.
        assertEquals(Arrays.asList(jidOnly, both), GroupIntents.recent(12));
        assertEquals(Arrays.asList(jidOnly), GroupIntents.recent(1));

        GroupIntents.forget(both);
        assertNull(GroupIntents.find(WhatsApp.REGULAR, GROUP, null));
        assertNull(GroupIntents.find(WhatsApp.REGULAR, null, "Team"));
        assertNotNull(GroupIntents.find(WhatsApp.REGULAR, "12345@g.us", null));
    }

    @Test
    public void normalizeFoldsMarksSpacesAndCase() {
        // Directional marks and the BOM vanish, and a run of spaces and tabs becomes one space. An
        // e followed by a combining acute composes to é, and the text is lowercased and trimmed.
        assertEquals("team alpha é", GroupIntents.normalize("\u202bTeam\u202c \t Alpha\ufeff e\u0301 "));
        assertEquals("", GroupIntents.normalize(null));
    }
}

/*
 * Checks how EventEntry pulls a conference code, a leader pin and phone numbers out of an event's
 * subject, location and description. The rules come from static fields of EventEntries and
 * EventEntry, which every test reads. The @Before method resets those fields before each test, so
 * the changes some tests make do not leak into the next.
 */
package com.ixneria.ccd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixneria.ccd.bean.EventEntries;
import com.ixneria.ccd.bean.EventEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The detection rules, with the prefixes and settings that EventEntries loads by default.
 */
@RunWith(RobolectricTestRunner.class)
public class EventEntryTest {

    @Before
    public void defaultRules() {
        // The default code prefixes are lower-cased and split on ";" into a list. The phone
        // prefixes and the exact code and pin lengths are left empty, and custom regexps are
        // turned off.
        EventEntries.confCodePrefixes = new ArrayList<>(Arrays.asList(EventEntries.DEFAULT_CONF_CODE_PREFIXES.toLowerCase().split(";")));
        EventEntries.leaderPinPrefixes = EventEntries.DEFAULT_LEADER_PIN_PREFIXES;
        EventEntries.phoneNumPrefixes = new ArrayList<>();
        EventEntries.exactConfCodeLengths = new ArrayList<>();
        EventEntries.exactPinLengths = new ArrayList<>();
        EventEntry.customRegExps = null;
    }

    /**
     * The constructor takes the description before the location. Passing false here lets the
     * built-in rules run alongside any custom regexps; the custom-regexp test passes true and gets
     * only the custom finds.
     */
    private static EventEntry parse(String subject, String location, String description) {
        return new EventEntry("1", subject, new Date(), new Date(), description, location, false);
    }

    /**
     * Code, pin and numbers found, as "code / pin / numbers".
     */
    private static String found(EventEntry entry) {
        // Empty finds show as nothing between the slashes, for example " /  / ".
        return entry.confCodeRetrieved + " / " + entry.leaderPinRetrieved + " / " + entry.phoneNumRetrieved;
    }

    @Test
    public void prefixesAreSearchedInLocationThenDescriptionThenSubject() {
        // The location wins over the description, and the digit groups of "1111 2222" are joined
        // into one code. A code split by a hyphen, as in "4444-5555", is joined the same way, and
        // the subject is searched last. A bare "Passcode 123" is too short to count.
        assertEquals("11112222 / 9999 / ", found(parse("Sync", "Passcode 1111 2222, leader 9999", "conference code: 3333")));
        assertEquals("44445555 / 8888 / ", found(parse("Sync", "Room 4", "Bridge: 4444-5555\nLeader: 8888")));
        assertEquals("777888 /  / ", found(parse("Sync conf code 777888", "Room 4", "Agenda")));
        assertEquals(" /  / ", found(parse("Sync", "Passcode 123", "")));
        // Pin prefixes match regardless of case: "Host Key" finds "Host key: 4321".
        EventEntries.leaderPinPrefixes = "Host Key";
        assertEquals(" / 4321 / ", found(parse("Sync", "Room 4", "Host key: 4321")));
    }

    @Test
    public void exactLengthsCutOrRejectCodesAndPins() {
        // Codes must be six digits and pins four. Longer values are cut to their first digits, so
        // 12345678 becomes 123456 and 432109 becomes 4321. Shorter values are rejected.
        EventEntries.exactConfCodeLengths = new ArrayList<>(List.of(6));
        EventEntries.exactPinLengths = new ArrayList<>(List.of(4));

        assertEquals("123456 / 4321 / ", found(parse("Sync", "Passcode 12345678 leader 432109", "")));
        assertEquals(" /  / ", found(parse("Sync", "Passcode 12345 leader 321", "")));
    }

    @Test
    public void customRegexpsAddTheirFindsAndCanStopTheBuiltInRules() {
        // The two patterns are separated by "<--SEP-->". The second, "bad(", is not a valid regexp
        // and is dropped, which leaves one. Its three groups supply the number, the code and the
        // pin.
        EventEntry.refreshCustomRegexps("tel ([+0-9]+) id ([0-9]+) pin ([0-9]+)<--SEP-->bad(", null);
        String location = "tel +4930111 id 5555 pin 777 passcode 99999";

        EventEntry custom = new EventEntry("1", "Sync", new Date(), new Date(), "", location, true);

        assertEquals(1, EventEntry.customRegExps.size());
        assertEquals("5555 / 777 / +4930111", found(custom));
        EventEntry both = parse("Sync", location, "");
        // With the built-in rules still running, the passcode 99999 is added after the custom
        // code, joined with ";".
        assertEquals("5555;99999 / 777", both.confCodeRetrieved + " / " + both.leaderPinRetrieved);
    }

    @Test
    public void usUkAndSpecialStyleNumbersCarryTheirCodes() {
        // A number followed by ",," carries the code that comes after it. In a UK number the "(0)"
        // is dropped and the trailing "#" is not part of the code. In a number written with "x"
        // separators, the parts after each "x" are the code and the pin, and such an event is
        // marked as a direct gateway call.
        assertEquals("987654 /  / 5551234567", found(parse("Sync", "Room 4", "Call 555-123-4567,,987654")));
        assertEquals("123456 /  / +442012345678", found(parse("Sync", "Room 4", "Dial +44 (0)20 1234 5678,,123456#")));
        EventEntry special = parse("Sync", "+15551234567x445566x7788", "");
        assertEquals("445566 / 7788 / +15551234567", found(special));
        assertTrue(special.isDirectGatewayCall);
    }

    @Test
    public void teamsMeetAndGenesysInvitesAreRead() {
        // The spaces in the Teams conference id and in the number are removed, and Meet's "PIN" is
        // read as the code. A Genesys invite is flagged, and its access number loses its hyphens
        // but gets no "+".
        assertEquals("123456789 /  / +15551234567", found(parse("Sync", "Online",
                "Join Microsoft Teams Meeting <p><a>+1 555 123 4567</a> United States</p><p>ConferenceID:123 456 789# </p>")));
        assertEquals("987654321 /  / +15550001111", found(parse("Sync", "Online",
                "Join meet.google.com/abc <p><a>+1 555-000-1111</a> (PIN: 987654321)</p>")));
        EventEntry genesys = parse("Sync", "Online", "Conference code: 12345678, enter *12345678* Access number: 1-800-555-1234");
        assertTrue(genesys.isGenesysCall);
        assertEquals("18005551234", genesys.phoneNumRetrieved);
    }

    @Test
    public void phoneNumberPrefixesKeepTheirOwnPatterns() {
        // A "bridge" phone prefix also makes the digits that follow it a number. For "bridge
        // 998877", the numbers become "5557654321;998877" while 998877 is also the code.
        EventEntries.phoneNumPrefixes = new ArrayList<>(List.of("bridge"));

        EventEntry byPrefix = parse("Sync", "Room 4", "bridge: +1 555 123 4567");
        EventEntry wide = parse("Sync", "555 765 4321 bridge 998877", "");

        assertTrue(byPrefix.phoneNumRetrievedList.contains("+15551234567"));
        assertEquals("998877 /  / 5557654321;998877", found(wide));
    }

    @Test
    public void putInBlocksGroupsDigitsInThrees() {
        // Digits are grouped in threes from the left, and the remainder goes at the end. Two
        // digits stay as they are, and null gives "".
        assertEquals("123 456 789", EventEntries.putInBlocks("123456789"));
        assertEquals("123 4", EventEntries.putInBlocks("1234"));
        assertEquals("12", EventEntries.putInBlocks("12"));
        assertEquals("", EventEntries.putInBlocks(null));
    }
}

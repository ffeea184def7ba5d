package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTodaysEventWithItsCode() {
        event("Weekly sync", 9, "Conference code: 123456", "");

        MainActivity main = startMain();

        assertEquals("[9:00 am | Weekly sync | Code: 123456]", Start.rows(main.findViewById(R.id.eventList)).toString());
    }
}

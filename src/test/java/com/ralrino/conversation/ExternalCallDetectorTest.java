/*
 * Settings is static, so options set here would last for later tests in the same JVM. The test
 * switches the record options of the three external types on, checks that detection reports no
 * call for each, and turns them off again in finally.
 */
package com.ralrino.conversation;

import static org.junit.Assert.assertFalse;

import com.ralrino.Settings;

import org.junit.Test;

public class ExternalCallDetectorTest {

    /** With the REGULAR licence Facebook, Hangouts and Viber never fire, options on or not. */
    @Test
    public void proTypesNeedProLicence() {
        Settings.setOptRecordFacebook(true);
        Settings.setOptRecordHangouts(true);
        Settings.setOptRecordViber(true);
        try {
            for (ConversationType type : new ConversationType[] {ConversationType.FACEBOOK,
                    ConversationType.HANGOUTS, ConversationType.VIBER}) {
                assertFalse(type.name(), new ExternalCallDetector(null, type).detect());
            }
        } finally {
            Settings.setOptRecordFacebook(false);
            Settings.setOptRecordHangouts(false);
            Settings.setOptRecordViber(false);
        }
    }
}

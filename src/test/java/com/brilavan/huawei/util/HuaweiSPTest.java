/*
 * Checks that HuaweiSP, once init has been given the application, answers true to isFristRun on
 * the first call and false on the second, so the first call itself records that the run happened.
 */
package com.brilavan.huawei.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HuaweiSPTest {

    @Test
    public void firstRunIsTrueOncePerInstallThenFalse() {
        HuaweiSP sp = HuaweiSP.getInstance();
        sp.init(RuntimeEnvironment.getApplication());
        assertTrue(sp.isFristRun());
        assertFalse(sp.isFristRun());
    }
}

package com.obnetia.framework.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnetia.framework.PrileLorConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyImplTest {

    @Test
    public void configFieldsAreReadAndWrittenByName() {
        ProxyImpl proxy = new ProxyImpl();
        proxy.setDcConfig("sUid", "42");
        assertEquals("42", PrileLorConfig.sUid);
        PrileLorConfig.sToken = "t";
        assertEquals("t", proxy.getDcConfig("sToken"));
        proxy.setDcConfig("noSuchField", "x");
        assertNull(proxy.getDcConfig("noSuchField"));
    }
}

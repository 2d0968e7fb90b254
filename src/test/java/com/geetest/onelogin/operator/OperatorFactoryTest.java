package com.geetest.onelogin.operator;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.geetest.onelogin.model.AuthRequest;
import com.geetest.onelogin.operator.cm.CmOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperatorFactoryTest {
    @Test
    public void anOperatorWhoseSdkClassIsAbsentIsOff() {
        Context context = RuntimeEnvironment.getApplication();
        long expiresAt = System.currentTimeMillis() + 60000;
        // China Mobile's SDK is in the app; China Unicom's and China Telecom's are not.
        assertTrue(OperatorFactory.createOperator(new AuthRequest(context, "CM", "id", "key", expiresAt)) instanceof CmOperator);
        assertNull(OperatorFactory.createOperator(new AuthRequest(context, "CU", "id", "key", expiresAt)));
        assertNull(OperatorFactory.createOperator(new AuthRequest(context, "CT", "id", "key", expiresAt)));
    }
}

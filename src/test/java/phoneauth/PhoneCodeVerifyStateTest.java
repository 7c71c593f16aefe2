package phoneauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A sent code is valid for its lifetime, submits itself once when typed, and waits after refusals. */
public class PhoneCodeVerifyStateTest {

    @Test
    public void typedCodeSubmitsOnceAndExpires() {
        PhoneCodeVerifyState state = new PhoneCodeVerifyState();
        assertNull(state.validateCode("1234", 0L, true));

        state.recordChallenge("c1", 300, 60, 1_000L);
        assertEquals(5, state.expiryRemaining(1_000L));
        assertEquals(60, state.retryCountdown(1_000L));
        assertNull(state.validateCode("12a4", 2_000L, false));
        assertEquals("1234", state.validateCode("1234", 2_000L, false));
        assertNull(state.validateCode("1234", 3_000L, false));
        assertEquals("1234", state.validateCode("1234", 3_000L, true));

        assertEquals(0, state.expiryRemaining(301_000L));
        assertNull(state.validateCode("1234", 301_000L, true));
    }

    @Test
    public void refusalWaitBlocksTriesAndFailureSpendsTheProof() {
        PhoneCodeVerifyState state = new PhoneCodeVerifyState();
        state.recordOperationProof("proof", 120, 0L);
        assertTrue(state.canResend(1_000L));
        state.recordChallenge("c1", 300, 0, 0L);

        state.setRetryAfter(30, 10_000L);
        assertEquals(30, state.retryRemaining(10_000L));
        assertNull(state.validateCode("1234", 20_000L, true));
        assertEquals("1234", state.validateCode("1234", 40_000L, true));

        state.reset();
        assertNull(state.getToken());
        assertFalse(state.canResend(41_000L));
    }

    @Test
    public void clearingTheSessionMakesPendingRequestsStale() {
        PhoneCodeVerifyState state = new PhoneCodeVerifyState();
        long request = state.newRequestId();
        assertTrue(state.isCurrent(request));
        state.clearSession();
        assertFalse(state.isCurrent(request));
    }
}

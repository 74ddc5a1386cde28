/*
 * Collects one callback result and blocks until it comes. await starts the request and, every 20
 * ms for at most 500 rounds (about 10 seconds), idles the Robolectric main Looper so posted
 * callbacks run. It fails the test if none arrived.
 */
package com.velvonex.core.server.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvonex.core.interfaces.UnionCallBack;

import java.util.function.Consumer;

/** What a request handed back, awaited by running the main Looper, where callbacks arrive. */
class Answer<T> implements UnionCallBack<T> {
    /**
     * Set by either callback, so a success carrying null is told apart from no answer at all.
     */
    boolean done;
    T value;
    String failure;

    static <T> Answer<T> await(Consumer<UnionCallBack<T>> request) throws InterruptedException {
        Answer<T> answer = new Answer<>();
        request.accept(answer);
        for (int i = 0; i < 500 && !answer.done; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no callback within 10 s", answer.done);
        return answer;
    }

    @Override
    public void onSuccess(T t) {
        value = t;
        done = true;
    }

    @Override
    public void onFailure(String msg) {
        failure = msg;
        done = true;
    }
}

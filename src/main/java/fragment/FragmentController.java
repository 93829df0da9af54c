/*
 * Wraps a FragmentHost and turns each of its methods into a single call on the object returned by
 * callbacks.s(), which getSupportFragmentManager exposes directly. The host is the only state
 * kept, and s() is fetched again on every call. Boolean methods return the delegated call's result
 * unchanged.
 */
package fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import z0.g_2;

/**
 * Forwards host calls to the fragment manager owned by the host.
 */
public class FragmentController {
    public final FragmentHost callbacks;

    public FragmentController(FragmentHost callbackHost) {
        this.callbacks = callbackHost;
    }

    public static FragmentController create(FragmentHost callbackHost) {
        // The host goes through g_2.i with the message "callbacks == null" before wrapping; the
        // constructor takes it as is.
        return new FragmentController((FragmentHost) g_2.i(callbackHost, "callbacks == null"));
    }

    public void a(Fragment parentFragment) {
        this.callbacks.s().l(this.callbacks, this.callbacks, parentFragment);
    }

    public void c() {
        this.callbacks.s().x();
    }

    public boolean d(MenuItem itemSelected) {
        return this.callbacks.s().A(itemSelected);
    }

    public void e() {
        this.callbacks.s().B();
    }

    public void f() {
        this.callbacks.s().D();
    }

    public void g() {
        this.callbacks.s().M();
    }

    public void h() {
        this.callbacks.s().Q();
    }

    public void i() {
        this.callbacks.s().R();
    }

    public void j() {
        this.callbacks.s().T();
    }

    public boolean execPendingActions() {
        return this.callbacks.s().a0(true);
    }

    public FragmentManager getSupportFragmentManager() {
        return this.callbacks.s();
    }

    public void m() {
        this.callbacks.s().S0();
    }

    public View onCreateView2(View parentView, String name, Context context, AttributeSet attrs) {
        return this.callbacks.s().w0().onCreateView(parentView, name, context, attrs);
    }
}

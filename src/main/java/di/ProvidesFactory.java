/*
 * Shared singleton factory: create() returns the holder's instance, and get() and
 * provideInstance() return the Q1.a_2 from Q1.b_2.a(), passed through J1.d_2.c with a message.
 */
package di;

public final class ProvidesFactory implements J1.b_2<Q1.a_2> {

    public abstract static class InstanceHolder {
        public static final ProvidesFactory INSTANCE = new ProvidesFactory();

        public static ProvidesFactory instance() {
            return INSTANCE;
        }
    }

    public static ProvidesFactory create() {
        return InstanceHolder.instance();
    }

    public static Q1.a_2 provideInstance() {
        return J1.d_2.c(Q1.b_2.a(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Q1.a_2 get() {
        return provideInstance();
    }
}

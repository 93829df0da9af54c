/*
 * Same shape as ProvidesFactory but built on Q1.b_2.b(): create() returns one holder instance, and
 * get() returns provideInstance(), which passes that value through J1.d_2.c.
 */
package di;

public final class ProvidesFactory2 implements J1.b_2<Q1.a_2> {

    public abstract static class InstanceHolder {
        public static final ProvidesFactory2 INSTANCE = new ProvidesFactory2();

        public static ProvidesFactory2 instance() {
            return INSTANCE;
        }
    }

    public static ProvidesFactory2 create() {
        return InstanceHolder.instance();
    }

    public static Q1.a_2 provideInstance() {
        return J1.d_2.c(Q1.b_2.b(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Q1.a_2 get() {
        return provideInstance();
    }
}

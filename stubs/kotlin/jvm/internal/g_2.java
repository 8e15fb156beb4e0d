// Stand-in for the Kotlin runtime base class of the coroutine segment factories.
package kotlin.jvm.internal;

public abstract class g_2 {
}

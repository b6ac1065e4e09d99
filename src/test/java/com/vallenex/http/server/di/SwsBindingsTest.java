/*
 * Tests the SwsBindings registration rules and the Container it builds. Registration is checked
 * for duplicate and late bindings, and singletons for lazy, single creation. Resolution failures
 * are checked for messages that trace the dependency path, and provider exceptions for wrapping
 * and retrying. Controllers are checked for per-request binding with a reflective fallback, and
 * interceptors for one shared instance when bound versus a new one when unbound. Small nested
 * classes act as components. The path helper builds the expected "X -> Y" chains.
 */
package com.vallenex.http.server.di;

import com.vallenex.http.server.api.HttpRequest;
import com.vallenex.http.server.api.HttpResponse;
import com.vallenex.http.server.api.Interceptor;
import com.vallenex.http.server.di.SwsBindings.Container;
import com.vallenex.http.server.di.SwsBindings.CreationException;
import com.vallenex.http.server.web.Controller;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * 绑定注册、容器解析与组件创建的测试。
 */
class SwsBindingsTest {
    /**
     * These shared anonymous instances let assertSame prove that a controller received exactly the
     * request it was created with.
     */
    private static final HttpRequest REQUEST = new HttpRequest() { };
    private static final HttpResponse RESPONSE = new HttpResponse() { };

    static final class Service {
        final Object dependency;
        Service(Object dependency) { this.dependency = dependency; }
    }

    static final class A { }

    static final class B { }

    public static final class PlainInterceptor implements Interceptor { }

    /**
     * Because the class is public, its implicit no-arg constructor is public too, which reflective
     * creation needs.
     */
    public static final class PlainController implements Controller { }

    /** Its no-arg constructor is package-private, so reflection must refuse it. */
    static final class HiddenController implements Controller { }

    /**
     * Has two public constructors: the no-arg one is used for the refused instance() binding, and
     * the two-arg one is expected to be chosen by reflection.
     */
    public static final class RequestController implements Controller {
        final HttpRequest request;
        public RequestController() { this(null, null); }
        public RequestController(HttpRequest request, HttpResponse response) { this.request = request; }
    }

    /** Has no public constructor, so only its binding can create it. */
    static final class BoundController implements Controller {
        final Object dependency;
        final HttpRequest request;
        BoundController(Object dependency, HttpRequest request) {
            this.dependency = dependency;
            this.request = request;
        }
    }

    @Test
    void registersBindingsAndBuildsOneContainer() {
        SwsBindings bindings = new SwsBindings();
        Container container = bindings.instance(String.class, "config")
                .singleton(Service.class, resolver -> new Service(resolver.get(String.class)))
                .interceptor(PlainInterceptor.class, resolver -> new PlainInterceptor())
                .controller(BoundController.class, (resolver, request, response) -> new BoundController(null, request))
                .build();
        // Calling build() again is expected to return the same container instead of a new one.
        assertSame(container, bindings.build());
        assertEquals("config", container.get(String.class));
        // Service's provider resolves the String through the resolver, so the dependency is
        // "config".
        assertEquals("config", container.get(Service.class).dependency);
    }

    @Test
    void refusesDuplicatesControllerSingletonsAndLateBindings() {
        SwsBindings bindings = new SwsBindings().instance(String.class, "a")
                .controller(PlainController.class, (resolver, request, response) -> new PlainController());
        // String is already bound by instance(), and a singleton for the same type is also
        // refused, so the duplicate check spans binding kinds.
        assertThrows(IllegalArgumentException.class, () -> bindings.singleton(String.class, resolver -> "b"));
        assertThrows(IllegalArgumentException.class,
                () -> bindings.controller(PlainController.class, (resolver, request, response) -> new PlainController()));
        // A Controller type cannot be bound as an instance; the message names the class and points
        // to controller().
        IllegalArgumentException controller = assertThrows(IllegalArgumentException.class,
                () -> bindings.instance(RequestController.class, new RequestController()));
        assertEquals("Controllers must use controller() bindings: " + RequestController.class.getName(),
                controller.getMessage());
        bindings.build();
        // Once build() has run, any further registration is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> bindings.instance(Integer.class, 1));
    }

    @Test
    void createsSingletonsLazilyOnceWithTheirDependencies() {
        // Counts provider invocations, showing both laziness and single creation.
        AtomicInteger created = new AtomicInteger();
        // Service is registered before its String dependency, which works because nothing is
        // resolved until get is called.
        Container container = new SwsBindings()
                .singleton(Service.class, resolver -> {
                    created.incrementAndGet();
                    return new Service(resolver.get(String.class));
                })
                .instance(String.class, "dependency")
                .build();
        // build() is expected not to run any provider.
        assertEquals(0, created.get());
        Service service = container.get(Service.class);
        assertSame(service, container.get(Service.class));
        assertEquals(1, created.get());
        assertEquals("dependency", service.dependency);
    }

    @Test
    void reportsMissingBindingsAndCyclesWithTheirPath() {
        // A's provider needs B and B's needs A, which forms a cycle. Service depends on a String
        // that is never bound.
        Container container = new SwsBindings()
                .singleton(A.class, resolver -> {
                    resolver.get(B.class);
                    return new A();
                })
                .singleton(B.class, resolver -> {
                    resolver.get(A.class);
                    return new B();
                })
                .singleton(Service.class, resolver -> new Service(resolver.get(String.class)))
                .build();
        // The path starts at the requested type and ends with the repeated one, giving A -> B ->
        // A.
        assertEquals("Circular dependency: " + path(A.class, B.class, A.class),
                assertThrows(CreationException.class, () -> container.get(A.class)).getMessage());
        assertEquals("Missing binding: " + path(Service.class, String.class),
                assertThrows(CreationException.class, () -> container.get(Service.class)).getMessage());
        // No path is left over from the failures above.
        assertEquals("Missing binding: " + path(String.class),
                assertThrows(CreationException.class, () -> container.get(String.class)).getMessage());
    }

    @Test
    void wrapsProviderFailuresAndRetriesThem() {
        // The first provider call throws a checked IOException, and later calls succeed.
        AtomicInteger calls = new AtomicInteger();
        Container container = new SwsBindings()
                .singleton(String.class, resolver -> {
                    if (calls.incrementAndGet() == 1) throw new IOException("down");
                    return "up";
                })
                .singleton(Integer.class, resolver -> null)
                .build();
        CreationException failure = assertThrows(CreationException.class, () -> container.get(String.class));
        // The message names the type, and the original IOException is kept as the cause.
        assertEquals("Cannot create java.lang.String", failure.getMessage());
        assertInstanceOf(IOException.class, failure.getCause());
        // A failed creation is not remembered, so the next get runs the provider again and gets
        // "up".
        assertEquals("up", container.get(String.class));
        // A provider returning null is reported as an error instead of being stored.
        assertEquals("Factory returned null for java.lang.Integer",
                assertThrows(CreationException.class, () -> container.get(Integer.class)).getMessage());
    }

    @Test
    void createsControllersThroughTheirBindingElseByReflection() throws Exception {
        Container container = new SwsBindings()
                .instance(String.class, "shared")
                .controller(BoundController.class,
                        (resolver, request, response) -> new BoundController(resolver.get(String.class), request))
                .build();
        BoundController first = (BoundController) container.createController(BoundController.class, REQUEST, RESPONSE);
        // Each createController call runs the binding again, so two calls give two distinct
        // controllers.
        assertNotSame(first, container.createController(BoundController.class, REQUEST, RESPONSE));
        assertSame(REQUEST, first.request);
        assertEquals("shared", first.dependency);
        // The (HttpRequest, HttpResponse) constructor wins over the no-arg one.
        assertSame(REQUEST, ((RequestController) container.createController(RequestController.class, REQUEST, RESPONSE)).request);
    }

    @Test
    void reflectiveFactoryNeedsAPublicConstructor() throws Exception {
        // Uses the reflective factory directly, with no bindings involved.
        DefaultComponentFactory factory = new DefaultComponentFactory();
        assertInstanceOf(PlainController.class, factory.createController(PlainController.class, REQUEST, RESPONSE));
        // HiddenController's only constructor is package-private, and this is expected to fail
        // with NoSuchMethodException.
        assertThrows(NoSuchMethodException.class,
                () -> factory.createController(HiddenController.class, REQUEST, RESPONSE));
    }

    @Test
    void createsBoundInterceptorsOnceAndUnboundOnesFresh() throws Exception {
        Container bound = new SwsBindings().interceptor(PlainInterceptor.class, resolver -> new PlainInterceptor()).build();
        Container unbound = new SwsBindings().build();
        // A bound interceptor is expected to be created once and reused, while an unbound one is
        // built anew on each call.
        assertSame(bound.createInterceptor(PlainInterceptor.class), bound.createInterceptor(PlainInterceptor.class));
        assertNotSame(unbound.createInterceptor(PlainInterceptor.class), unbound.createInterceptor(PlainInterceptor.class));
    }

    /**
     * Joins class names with " -> ". For example, path(A.class, B.class) gives
     * "com.vallenex.http.server.di.SwsBindingsTest$A ->
     * com.vallenex.http.server.di.SwsBindingsTest$B".
     */
    private static String path(Class<?>... types) {
        return Arrays.stream(types).map(Class::getName).collect(Collectors.joining(" -> "));
    }
}

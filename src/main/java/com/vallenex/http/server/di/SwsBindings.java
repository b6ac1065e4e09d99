/*
 * Collects singleton and per-request controller factories keyed by type, then freezes them into
 * one Container on the first build(), after which registration fails. The container acts as
 * resolver and component factory: singletons are created lazily on first get, cached, and built
 * under one shared lock, while bound controllers are made fresh for each call. Each thread keeps a
 * stack of the types it is creating, which detects dependency cycles and puts the resolution path
 * into error messages. Types without a binding fall back to reflective construction.
 */
package com.vallenex.http.server.di;

import com.vallenex.http.server.api.HttpRequest;
import com.vallenex.http.server.api.HttpResponse;
import com.vallenex.http.server.api.Interceptor;
import com.vallenex.http.server.web.Controller;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * SWS 应用级绑定注册表。
 * <p>
 * 公共 API 仅暴露内部容器可理解的 Java 类型，不要求或耦合外部 IoC 框架类型。框架管理的绑定为单例，并按
 * 实际依赖图懒创建；对象配置与相互依赖应在构造函数外完成，以避免未完成构造的实例对象与依赖环。
 * </p>
 */
public final class SwsBindings {
    private final Map<Class<?>, Provider<?>> providers = new LinkedHashMap<>();
    private final Map<Class<? extends Controller>, ControllerProvider<?>> controllers = new LinkedHashMap<>();
    private Container container;

    /**
     * 绑定调用方已经创建好的单例。实例对象应避免在构造函数中解析本容器依赖，以防依赖环。
     */
    public synchronized <T> SwsBindings instance(Class<T> type, T instance) {
        // Rejects an instance that is not actually of the given type, e.g. one passed through a
        // raw Class, with a ClassCastException at binding time.
        Objects.requireNonNull(type, "type").cast(Objects.requireNonNull(instance, "instance"));
        return singleton(type, resolver -> instance);
    }

    /**
     * 绑定非 Controller 单例；首次申请时创建。Controller 必须使用带请求/响应的绑定。
     */
    public synchronized <T> SwsBindings singleton(Class<T> type, Provider<? extends T> provider) {
        requireUnbound(type);
        // Controllers are excluded here because they are created per request and must never be
        // cached as singletons.
        if (Controller.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Controllers must use controller() bindings: " + type.getName());
        }
        providers.put(type, Objects.requireNonNull(provider, "provider"));
        return this;
    }

    /**
     * 绑定每请求创建的 Controller。Controller 本身不会被单例缓存。
     */
    public synchronized <T extends Controller> SwsBindings controller(Class<T> type,
                                                                        ControllerProvider<T> provider) {
        requireUnbound(type);
        controllers.put(type, Objects.requireNonNull(provider, "provider"));
        return this;
    }

    /**
     * Interceptor 属应用级单例；首次申请时创建。
     */
    public <T extends Interceptor> SwsBindings interceptor(Class<T> type, Provider<? extends T> provider) {
        return singleton(type, provider);
    }

    private void requireUnbound(Class<?> type) {
        Objects.requireNonNull(type, "type");
        if (container != null) {
            throw new IllegalStateException("Application bindings are already built; register modules before initialization");
        }
        if (providers.containsKey(type) || controllers.containsKey(type)) {
            throw new IllegalArgumentException("Duplicate binding: " + type.getName());
        }
    }

    public synchronized Container build() {
        if (container == null) container = new Container(providers, controllers);
        return container;
    }

    /** 由注册表构建的绑定图；单例创建后被缓存。 */
    public static final class Container implements ComponentFactory, Resolver {
        private final Map<Class<?>, Binding> bindings = new LinkedHashMap<>();
        private final Map<Class<? extends Controller>, ControllerProvider<?>> controllers;
        private final DefaultComponentFactory fallback = new DefaultComponentFactory();
        private final Object creationLock = new Object();
        private final ThreadLocal<Deque<Class<?>>> resolving = ThreadLocal.withInitial(ArrayDeque::new);

        private Container(Map<Class<?>, Provider<?>> providers,
                          Map<Class<? extends Controller>, ControllerProvider<?>> controllerProviders) {
            providers.forEach((type, provider) -> bindings.put(type, new Binding(provider)));
            this.controllers = new LinkedHashMap<>(controllerProviders);
        }

        @Override
        public <T> T get(Class<T> type) {
            Objects.requireNonNull(type, "type");
            Binding binding = bindings.get(type);
            if (binding == null) {
                String path = pathWith(type);
                // The lookup above may have created an empty deque for this thread; drop it so no
                // thread-local entry is left behind.
                clearEmptyPath();
                throw new CreationException("Missing binding: " + path);
            }
            // Fast path without the lock; the volatile field makes a cached instance fully
            // visible.
            if (binding.instance != null) return type.cast(binding.instance);
            // One lock serializes all singleton creation; it is reentrant, so a provider can call
            // get for its own dependencies on the same thread.
            synchronized (creationLock) {
                if (binding.instance == null) {
                    enter(type);
                    try {
                        // If the provider throws, instance stays null and the next get retries.
                        // Example: A's provider calls get(B) and B's calls get(A); enter(A) then
                        // finds A on the stack [A, B] and fails with "Circular dependency: A -> B
                        // -> A".
                        binding.instance = checked(type, binding.provider.create(this));
                    } catch (Exception e) {
                        throw failure(e);
                    } finally {
                        leave();
                    }
                }
            }
            return type.cast(binding.instance);
        }

        @Override
        public Controller createController(Class<? extends Controller> type,
                                           HttpRequest request,
                                           HttpResponse response)
                throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
            ControllerProvider<?> controllerProvider = controllers.get(type);
            // Unbound controller types are built by reflection; bound ones call their provider on
            // every request without the creation lock, and nothing is cached.
            if (controllerProvider == null) return fallback.createController(type, request, response);
            // Pushing the controller type makes it appear in the path of any failure in the
            // singletons it resolves.
            enter(type);
            try {
                return checked(type, controllerProvider.create(this, request, response));
            } catch (Exception e) {
                throw failure(e);
            } finally {
                leave();
            }
        }

        @Override
        public Interceptor createInterceptor(Class<? extends Interceptor> type)
                throws InvocationTargetException, InstantiationException, IllegalAccessException, NoSuchMethodException {
            // A bound interceptor is the cached singleton; an unbound one is a fresh reflective
            // instance on each call.
            return bindings.containsKey(type) ? get(type) : fallback.createInterceptor(type);
        }

        private <T> T checked(Class<T> type, Object value) {
            // Runs while the type is still on the stack, so pathWith(null) ends with it; null
            // counts as a failure.
            if (!type.isInstance(value)) {
                throw new CreationException("Factory returned "
                        + (value == null ? "null" : value.getClass().getName())
                        + " for " + pathWith(null));
            }
            return type.cast(value);
        }

        private void enter(Class<?> type) {
            Deque<Class<?>> path = resolving.get();
            // A type already on this thread's stack means it depends on itself, directly or
            // indirectly.
            if (path.contains(type)) throw new CreationException("Circular dependency: " + pathWith(type));
            path.addLast(type);
        }

        private void leave() {
            resolving.get().removeLast();
            clearEmptyPath();
        }

        private void clearEmptyPath() {
            if (resolving.get().isEmpty()) resolving.remove();
        }

        private String pathWith(Class<?> last) {
            String path = resolving.get().stream().map(Class::getName).collect(Collectors.joining(" -> "));
            // Example: stack [A, B] gives "A -> B" for null and "A -> B -> C" for C; with an empty
            // stack, C alone.
            return last == null ? path : path.isEmpty() ? last.getName() : path + " -> " + last.getName();
        }

        private CreationException failure(Exception cause) {
            // An inner CreationException is passed on unchanged, keeping the innermost message and
            // path instead of wrapping it at each level.
            if (cause instanceof CreationException) return (CreationException) cause;
            // Restores the interrupt flag, since the exception is wrapped and the interrupt would
            // otherwise be lost.
            if (cause instanceof InterruptedException) Thread.currentThread().interrupt();
            return new CreationException("Cannot create " + pathWith(null), cause);
        }

        private static final class Binding {
            private final Provider<?> provider;
            /**
             * Written only under creationLock; volatile so the unlocked read in get sees a fully
             * published object.
             */
            private volatile Object instance;
            private Binding(Provider<?> provider) { this.provider = provider; }
        }
    }

    public static final class CreationException extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        private CreationException(String message) { super(message); }
        private CreationException(String message, Throwable cause) { super(message, cause); }
    }

    /** 单例工厂；通过容器解析依赖。 */
    @FunctionalInterface
    public interface Provider<T> { T create(Resolver resolver) throws Exception; }

    /** 每请求 Controller 工厂。 */
    @FunctionalInterface
    public interface ControllerProvider<T extends Controller> {
        T create(Resolver resolver, HttpRequest request, HttpResponse response) throws Exception;
    }

    /** 供绑定工厂解析已绑定的单例。 */
    public interface Resolver {
        <T> T get(Class<T> type);
    }
}

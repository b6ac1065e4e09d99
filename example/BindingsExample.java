/*
 * Registers a configuration string, a singleton Greeter built from it, an application-wide
 * interceptor and a per-request controller binding, then builds one container and uses it to
 * create components. Registration happens entirely before build(), and every component comes from
 * the resulting container. The printed lines compare object identities to show which components
 * are shared and which are new per call. A class with no binding shows the reflective fallback,
 * and an unbound type shows the refusal. Finally, a temporary file is wrapped as an upload and
 * read back through its stream.
 */
import com.vallenex.http.server.api.HttpRequest;
import com.vallenex.http.server.api.HttpResponse;
import com.vallenex.http.server.api.Interceptor;
import com.vallenex.http.server.api.UploadedFile;
import com.vallenex.http.server.di.SwsBindings;
import com.vallenex.http.server.web.Controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 示例：以库调用方的身份注册绑定、构建容器并创建组件。
 */
public class BindingsExample {
    /** 服务器交给工厂的请求；这里只带一个路径。 */
    static final class Request implements HttpRequest {
        /**
         * The path is the only thing a request carries, and it is printed back to show which
         * request each controller received.
         */
        final String path;
        Request(String path) { this.path = path; }
    }

    /** 服务器交给工厂的响应。 */
    static final class Response implements HttpResponse { }

    /** 依赖配置字符串的单例服务。 */
    static final class Greeter {
        final String greeting;
        Greeter(String greeting) { this.greeting = greeting; }
    }

    /** 应用级单例拦截器。 */
    public static final class LogInterceptor implements Interceptor { }

    /** 经绑定按请求创建的 Controller。 */
    static final class HelloController implements Controller {
        final Greeter greeter;
        final Request request;
        HelloController(Greeter greeter, HttpRequest request) {
            this.greeter = greeter;
            // The cast assumes every request reaching this binding is this example's Request; main
            // only ever passes those.
            this.request = (Request) request;
        }
    }

    /** 未绑定、由反射创建的 Controller。 */
    public static final class PingController implements Controller {
        public PingController(HttpRequest request, HttpResponse response) { }
    }

    public static void main(String[] args) throws Exception {
        // The Greeter factory receives a resolver and pulls the String bound just above, so the
        // greeting becomes "Hello".
        SwsBindings.Container container = new SwsBindings()
                .instance(String.class, "Hello")
                .singleton(Greeter.class, resolver -> new Greeter(resolver.get(String.class)))
                .interceptor(LogInterceptor.class, resolver -> new LogInterceptor())
                .controller(HelloController.class,
                        (resolver, request, response) -> new HelloController(resolver.get(Greeter.class), request))
                .build();

        // createController returns a Controller, so the cast is needed to reach the fields. Each
        // call gets its own Request.
        HelloController first = (HelloController) container.createController(HelloController.class, new Request("/a"), new Response());
        HelloController second = (HelloController) container.createController(HelloController.class, new Request("/b"), new Response());
        // Traced: both controllers share the greeting "Hello", so this prints "Hello /a, Hello
        // /b".
        System.out.println(first.greeter.greeting + " " + first.request.path + ", " + second.greeter.greeting + " " + second.request.path);
        // Reference comparisons: distinct controllers show per-call creation, and a single Greeter
        // shows the singleton was built once.
        System.out.println("two controllers: " + (first != second) + ", one Greeter: " + (first.greeter == second.greeter));
        // Compares two separately requested interceptors by reference to show the bound one is
        // reused.
        System.out.println("one interceptor: "
                + (container.createInterceptor(LogInterceptor.class) == container.createInterceptor(LogInterceptor.class)));
        // PingController has no binding, so this goes through reflective creation with the request
        // and response.
        Controller ping = container.createController(PingController.class, new Request("/ping"), new Response());
        System.out.println("reflective fallback: " + ping.getClass().getSimpleName());
        // Integer was never bound, so the lookup is expected to fail with CreationException rather
        // than return null.
        try {
            container.get(Integer.class);
        } catch (SwsBindings.CreationException e) {
            System.out.println("refused: " + e.getMessage());
        }

        // deleteOnExit removes the temporary file when the JVM ends. The text written below is 12
        // bytes in UTF-8.
        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        UploadedFile upload = new UploadedFile("avatar", "notes.txt", "text/plain", file);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(upload.getInputStream(), StandardCharsets.UTF_8))) {
            // The size is expected to be the 12 bytes written above, and readLine returns "file
            // content". The try block closes the reader and, with it, the upload's stream.
            System.out.println(upload.getFieldName() + ": " + upload.getSize() + " bytes, \"" + reader.readLine() + "\"");
        }
    }
}

/*
 * Serves reflective HTTP endpoints on the JDK's built-in HttpServer. init scans the handler
 * objects for methods annotated with Path, start binds the port and sends every request through
 * RootHandler, and stop shuts the server down. Each endpoint lives at /<lowercased class simple
 * name><lowercased Path value>, and its QueryParam parameters are filled from the query string.
 * The scan fills three maps that the handler reads (path to Method, path to handler object, class
 * name to display URLs), so init must run before requests arrive. The two built-in paths /methods
 * and /view list the endpoints as JSON and as an HTML page.
 */
package com.valsanor.common.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PlainHttpServer {


    private int listenPort = 9393;
    private HttpServer server = null;
    private Logger logger;
    /**
     * Keyed by the full lowercased request path, such as /status/health; only init fills it.
     */
    private Map<String, Method> handlingMethods;
    /**
     * Uses the same keys as handlingMethods and maps each to the object the method is invoked on;
     * getMethodsAnnotated assigns it as a side effect.
     */
    private Map<String, Object> handlingClass;
    /**
     * Maps a class simple name to the display URLs served by /methods. It outlives a single scan,
     * so later scans skip any class name already present.
     */
    private Map<String, List<String>> mapClassMethods = new HashMap<>();

    private Collection<Object> listHandlingClass;

    /**
     * Only method-level use is read by the scan. The value is appended directly after
     * /<classname>, so it needs a leading slash: Path("health") on class Status yields
     * /statushealth, while Path("/health") yields /status/health.
     */
    @Target(value = {ElementType.TYPE, ElementType.METHOD})
    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface Path {
        String value();
    }

    /**
     * Names the query key whose value fills the parameter; both the scan and the argument building
     * look only at a parameter's first annotation.
     */
    @Target(value = {ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface QueryParam {
        String value();
    }

    public PlainHttpServer(Object handlerClass, Logger logger) {
        this(handlerClass, 9393, logger);
    }

    public PlainHttpServer(Object handlerClass, int listenPort, Logger logger) {
        Collection<Object> list = new ArrayList<>();
        list.add(handlerClass);
        listHandlingClass = list;

        this.listenPort = listenPort;
        this.logger = logger;
    }

    /**
     * The caller's collection is stored as it is and is read only when init runs.
     */
    public PlainHttpServer(Collection<Object> handlerClass, int listenPort, Logger logger) {
        listHandlingClass = handlerClass;
        this.listenPort = listenPort;
        this.logger = logger;
    }

    /**
     * A failure is logged and not rethrown, and handlingMethods then stays null.
     */
    public void init() {
        try {
            handlingMethods = getMethodsAnnotated(listHandlingClass);
        } catch (Exception ex) {
            logger.error("Failed init HTTP server ", ex);
        }
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(listenPort), 0);
            logger.info("server started at " + this.listenPort);
            // A single root context catches every path, so all routing happens in RootHandler.
            server.createContext("/", new RootHandler());
            // A null executor selects the default, which runs every exchange on the thread created
            // by start, one at a time.
            server.setExecutor(null);
            server.start();
        } catch (Exception ex) {
            logger.error("failed start HTTP server at " + this.listenPort);
        }
    }

    public void stop() {
        if (server != null) {
            // Waits up to 4 seconds for open exchanges to finish before closing.
            server.stop(4);
        }
    }

    public class RootHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange he) throws IOException {
            String stringResponse = null;
            String path = he.getRequestURI().getPath();
            String query = he.getRequestURI().getQuery();

            // Lowercasing here matches the lowercased keys built by the scan, so routing ignores
            // case: /Status/HEALTH reaches /status/health.
            if (handlingMethods.containsKey(path.toLowerCase())) {
                Method method = handlingMethods.get(path.toLowerCase());
                Object clazz = handlingClass.get(path.toLowerCase());
                try {
                    Object response = null;
                    if (method.getParameterCount() == 0) {
                        response = method.invoke(clazz);
                    } else {
                        Object[] args = createMethodArgs(method, query);
                        response = method.invoke(clazz, args);
                    }
                    if (response != null) {
                        // A non-String return fails this cast. Like any other reflective failure,
                        // it is caught below and leaves the body empty.
                        stringResponse = (String) response;
                    }
                } catch (Exception e) {
                    logger.error("failed invoke method " + method.getName(), e);
                }
            } else if (path.equalsIgnoreCase("/methods")) {
                stringResponse = getMethods();

            } else if (path.equalsIgnoreCase("/view")) {
                stringResponse = getHtmlPage();

            } else {
                stringResponse = "Error method does not exist";
            }
            // The status is always 200, even for an unknown path or a failed call. A length of 0
            // selects chunked transfer, so the body size need not be known in advance.
            he.sendResponseHeaders(200, 0);
            OutputStream os = he.getResponseBody();
            if (StringUtils.isNotBlank(stringResponse)) {
                byte[] responseBytes = stringResponse.getBytes();
                os.write(responseBytes);
            }
            // Closing the body ends the exchange, including when nothing was written.
            os.close();
        }
    }

    /**
     * Builds the JSON by concatenation, for example {"apiData": [{"className":
     * "Status","methods":["/status/health"]}]}. Classes with no endpoints are left out.
     */
    private String getMethods() {
        String stringResponse = null;
        List<String> tmpList = new ArrayList<>();
        for (String className : mapClassMethods.keySet()) {
            List<String> methodsList = mapClassMethods.get(className);
            if (!methodsList.isEmpty()) {
                String strMethods = "[\"" + methodsList.stream().collect(Collectors.joining("\",\"")) + "\"]";
                String classData = "{\"className\": \"" + className + "\",\"methods\":"+strMethods+"}";
                tmpList.add(classData);
            }
        }
        String strApiData = tmpList.stream().collect(Collectors.joining(","));
        stringResponse = "{\"apiData\": ["+strApiData+"]}";
        return stringResponse;
    }


    /**
     * Returns a static page whose script fetches /methods and renders each class as a collapsible
     * list of links to its display URLs.
     */
    private String getHtmlPage() {
        String page = "" +
                "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<body>\n" +
                "<div id=\"id01\"></div>\n"+
                "<script>\n" +
                "var xmlhttp = new XMLHttpRequest();\n" +
                "var url = \"/methods\";\n" +
                "xmlhttp.onreadystatechange = function() {\n" +
                "    if (this.readyState == 4 && this.status == 200) {\n" +
                "        var myArr = JSON.parse(this.responseText);\n" +
                "        myFunction(myArr.apiData);\n"+
                "    }\n" +
                "};\n" +
                "xmlhttp.open(\"GET\", url, true);\n" +
                "xmlhttp.send();   \n" +
                "function myFunction(arr) {\n" +
                "    var out = \"\";\n" +
                "    for(var i = 0; i < arr.length; i++) {\n" +
                "    \tvar apiData = arr[i];\n" +
                "        var methods = apiData.methods\n"+
                "        out += '<details><summary><b>'+apiData.className+'</b></summary><ul>';\n" +
                "    \tfor(var z = 0; z < methods.length; z++){\n" +
                "        \tmethod = methods[z];\n" +
                "        \tout += '<li><a href=\"' + method + '\">' + method + '</a></li>';\n" +
                "        }\n"+
                "        out += '</ul></details><br>';\n" +
                "    }\n" +
                "    document.getElementById(\"id01\").innerHTML = out;\n" +
                "}\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>\n";

        return page;
    }

    /**
     * Builds the display URL listed by /methods by appending name={?} for each QueryParam
     * parameter. Parameters id and n on /status/get give /status/get?id={?}&n={?}, and a method
     * whose parameters are all unannotated gives the path with a trailing ?.
     */
    private String createUrlParameters(Method method, String url) {
        if (method.getParameterCount() == 0) {
            return url;
        }

        String query = "";
        Annotation[][] annotations = method.getParameterAnnotations();
        for (Annotation[] parameter : annotations) {
            if (parameter.length > 0) {
                if (parameter[0].annotationType() == QueryParam.class) {
                    if (StringUtils.isNotBlank(query)) {
                        query += "&";
                    }
                    QueryParam queryParam = (QueryParam) parameter[0];
                    String parmName = queryParam.value();
                    query += parmName + "={?}";
                }
            }
        }
        return url + "?" + query;
    }

    /**
     * Fills the argument array in order from the parsed query, and an absent key gives null. Every
     * value is a String or null, so invoke succeeds only when the parameters accept String.
     */
    private Object[] createMethodArgs(Method method, String query) {
        int paramIndex = 0;
        Map<String, String> queryMap = getQueryMap(query);
        Object[] arry = new Object[method.getParameterCount()];
        Annotation[][] annotations = method.getParameterAnnotations();

        for (Annotation[] parameter : annotations) {
            if (parameter[0].annotationType() == QueryParam.class) {
                QueryParam queryParam = (QueryParam) parameter[0];
                String parmName = queryParam.value();
                arry[paramIndex] = queryMap.get(parmName);
                paramIndex++;
            }

        }
        return arry;
    }

    /**
     * For each handler, walks its class and then each superclass up to Object, registering every
     * declared method that carries Path. The prefix always comes from the runtime object's simple
     * name, so inherited endpoints appear under the subclass. Subclass methods are seen first, so
     * when paths collide the first registration stays and any later one is only logged.
     */
    private Map<String, Method> getMethodsAnnotated(Collection<Object> handlerClass) {
        Map<String, Method> methods = new HashMap<>();
        Map<String, Object> classes = new HashMap<>();

        for (Object obj : handlerClass) {
            Class<?> klass = obj.getClass();
            String className = klass.getSimpleName();
            // A class name that is already recorded, whether by an earlier handler with the same
            // simple name or by an earlier scan, is skipped entirely.
            if (!mapClassMethods.keySet().contains(className)) {
                List<String> methodsList = new ArrayList<>();
                while (klass != Object.class) { // need to iterated thought hierarchy in order to retrieve methods from above the current object
                    List<Method> allMethods = new ArrayList<>(Arrays.asList(klass.getDeclaredMethods()));
                    for (Method method : allMethods) {
                        if (method.isAnnotationPresent(Path.class)) {
                            Path annotInstance = method.getAnnotation(Path.class);
                            String tmpPath = "/" + className.toLowerCase() +annotInstance.value().toLowerCase();
                            if (!methods.containsKey(tmpPath)) {

                                methodsList.add(createUrlParameters(method, tmpPath));
                                methods.put(tmpPath, method);
                                classes.put(tmpPath, obj);

                            } else {
                                logger.error("Methods path already exist: " + annotInstance.value());
                            }
                        }
                    }
                    klass = klass.getSuperclass();
                }

                mapClassMethods.put(className, methodsList);
            }

        }
        handlingClass = classes;
        return methods;
    }

    /**
     * Splits on & and then on =. A repeated name keeps its last value, and only the text between
     * the first and second = is kept, so id=7&x=1=2&id=9 gives {id=9, x=1}.
     */
    private static Map<String, String> getQueryMap(String query) {
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isBlank(query)) {
            return map;
        }
        String[] params = query.split("&");

        for (String param : params) {
            String[] parts = param.split("=");
            // A lone = splits into an empty array and is skipped.
            if (parts.length == 0) {
                continue;
            }
            String name = parts[0];
            // a parameter without a value ("a" or "a=") maps to an empty string
            String value = parts.length > 1 ? parts[1] : "";
            map.put(name, value);
        }
        return map;
    }

}

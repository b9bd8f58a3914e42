// Stand-in for the scan server's part (no registry serves it): loads the plug-in's classes by name and
// does what the server would. Commands:
//   definition <helper class>
//   release <helper class> <params.properties> <documents folder>
//   rpc <executor class> <operation> [arg ...]
package stubs.host;

import com.google.gson.GsonBuilder;
import com.imagetrust.rpc.server.RpcException;
import com.imagetrust.rpc.server.RpcExecutor;
import com.imagetrust.tc.model.object.IBatch;
import com.imagetrust.tc.model.object.IDocument;
import com.imagetrust.tc.model.object.INode;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;

import scanclient.util.ObjUtils;
import scancommon.model.release.DestinationHelper;
import scancommon.model.release.DestinationVersioning;
import scancommon.model.release.ReleaseDestination;
import scancommon.model.release.ReleaseParam;
import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;

public class ReleaseHost {
    private static final Pattern FIELD = Pattern.compile("\\{([^}]*)\\}");

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        switch (args[0]) {
        case "definition":
            definition(args[1]);
            break;
        case "release":
            Properties params = new Properties();
            try (Reader in = Files.newBufferedReader(Paths.get(args[2]))) {
                params.load(in);
            }
            try {
                release(args[1], params, new File(args[3]));
            } catch (ReleaseException | ConfigurationException e) {
                System.out.println("Release failed: " + e.getMessage());
                System.exit(1);
            }
            break;
        case "rpc":
            try {
                Object result = rpc(args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
                System.out.println(result instanceof String ? result : new GsonBuilder().setPrettyPrinting().create().toJson(result));
            } catch (RpcException e) {
                System.out.println("RpcException: " + e.getMessage() + (e.getCause() == null ? "" : "; caused by " + e.getCause()));
                System.exit(1);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown command " + args[0]);
        }
    }

    private static DestinationHelper helper(String helperClass) throws Exception {
        return (DestinationHelper) Class.forName(helperClass).getDeclaredConstructor().newInstance();
    }

    public static void definition(String helperClass) throws Exception {
        DestinationHelper helper = helper(helperClass);
        ReleaseDestination definition = helper.getDefinition();
        System.out.println("Name: " + helper.getName());
        if (helper instanceof DestinationVersioning) {
            System.out.println("Version: " + ((DestinationVersioning) helper).getCompatibilityVersion());
        }
        System.out.println("Destination: " + definition.getName());
        System.out.println("Release class: " + definition.getReleaseClass());
        System.out.println("Panel class: " + Class.forName(definition.getConfigurationHelperClass()).getName() + " (loaded)");
        System.out.println("Parameters:");
        definition.getParameters().forEach(param -> System.out.println("  " + param));
    }

    /**
     * Releases one batch whose documents are the folder's files, in name order. Parameters absent from
     * params take their default; "batch.F" sets a batch field, "document.<file name>.F" a document field.
     */
    public static void release(String helperClass, Properties params, File documentsFolder) throws Exception {
        release(null, helperClass, params, documentsFolder);
    }

    /** As above, on the given destination (null: a new one), as the server shares one between its release threads. */
    public static void release(scanserver.released.rdpi.ReleaseDestination shared, String helperClass, Properties params,
            File documentsFolder) throws Exception {
        ReleaseDestination definition = helper(helperClass).getDefinition();
        Map<String, String> values = new HashMap<>();
        for (ReleaseParam param : definition.getParameters()) {
            values.put(param.getName(), params.getProperty(param.getName(), param.getValue()));
        }
        File[] files = documentsFolder.listFiles(File::isFile);
        Arrays.sort(files);
        Batch batch = new Batch();
        Map<String, Document> documents = new LinkedHashMap<>();
        for (File file : files) {
            Document document = new Document(file.getName().replaceFirst("\\.[^.]*$", ""));
            documents.put(file.getName(), document);
            batch.documents.add(document);
        }
        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            String key = (String) entry.getKey();
            if (key.startsWith("batch.")) {
                batch.fields.put(key.substring("batch.".length()), entry.getValue());
            } else if (key.startsWith("document.")) {
                int dot = key.lastIndexOf('.');
                Document document = documents.get(key.substring("document.".length(), dot));
                if (document != null) {
                    document.fields.put(key.substring(dot + 1), entry.getValue());
                }
            }
        }
        ReleaseContext context = new ReleaseContext() {
            public String getReleaseParameter(String name) {
                return values.get(name);
            }

            public Object getSharedObject(String key) {
                return key.equals("ImageOutputPath") && files.length > 0 ? files[0].getPath() : null;
            }

            public INode getReleaseItem() {
                return batch;
            }

            public Object evaluateExpression(String expression) {
                return evaluateExpression(expression, batch);
            }

            public Object evaluateExpression(String expression, INode node) {
                return evaluate(expression, ((Node) node).fields);
            }
        };
        scanserver.released.rdpi.ReleaseDestination destination = shared != null ? shared : (scanserver.released.rdpi.ReleaseDestination) Class
                .forName(definition.getReleaseClass()).getDeclaredConstructor().newInstance();
        destination.configure(values::get, new ReleaseLog());
        destination.start();
        try {
            destination.release(context);
        } finally {
            destination.stop();
        }
    }

    /**
     * Each "{F}" takes the value of field F; a lone "{F}" gives the value itself. Null when a field is absent.
     */
    static Object evaluate(String expression, Map<String, Object> fields) {
        Matcher field = FIELD.matcher(expression == null ? "" : expression);
        if (field.matches()) {
            return fields.get(field.group(1));
        }
        StringBuilder text = new StringBuilder();
        field.reset();
        while (field.find()) {
            Object value = fields.get(field.group(1));
            if (value == null) {
                return null;
            }
            field.appendReplacement(text, Matcher.quoteReplacement(value.toString()));
        }
        field.appendTail(text);
        return text.toString();
    }

    /** Arguments that start with "<" are decoded from XML, as the RPC transport would; null ones stay null. */
    public static Object rpc(String executorClass, String operation, String... args) throws Exception {
        RpcExecutor executor = (RpcExecutor) Class.forName(executorClass).getDeclaredConstructor().newInstance();
        Object[] decoded = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            decoded[i] = args[i] != null && args[i].startsWith("<") ? ObjUtils.objFromXml(args[i]) : args[i];
        }
        executor.initialize();
        try {
            return executor.invoke(null, operation, decoded);
        } finally {
            executor.shutdown();
        }
    }

    private abstract static class Node implements INode {
        final Map<String, Object> fields = new HashMap<>();
    }

    private static class Batch extends Node implements IBatch {
        final List<IDocument> documents = new ArrayList<>();

        public List<IDocument> getDocuments() {
            return documents;
        }
    }

    private static class Document extends Node implements IDocument {
        private final String name;

        Document(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<IDocument> getDocuments() {
            return List.of(this);
        }
    }
}

// Stand-in for the host platform: the entity metadata, read from every "entities/*.txt" file on the
// classpath. One entity per line: "[bill ]name: field[:type], entry(field[:type], subentry(...))", with
// types text (default), int, long, bool, decimal, date, mlt (multi-language) and ref=<entity>. Every
// entity and entry row has an "id"; entry rows also have a "seq".
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = all().get(entityName);
        if (type == null) {
            throw new KDBizException("Entity metadata not found: " + entityName);
        }
        return type;
    }

    private static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> loaded = new HashMap<>();
            try {
                Enumeration<URL> folders = EntityMetadataCache.class.getClassLoader().getResources("entities");
                while (folders.hasMoreElements()) {
                    File[] files = new File(folders.nextElement().toURI()).listFiles((dir, name) -> name.endsWith(".txt"));
                    for (File file : files == null ? new File[0] : files) {
                        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                            parseLine(line.trim(), loaded);
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot read entity metadata", e);
            }
            types = loaded;
        }
        return types;
    }

    private static void parseLine(String line, Map<String, MainEntityType> loaded) {
        int colon = line.indexOf(':');
        if (line.isEmpty() || line.startsWith("#") || colon < 0) {
            return;
        }
        String head = line.substring(0, colon).trim();
        boolean bill = head.startsWith("bill ");
        String name = bill ? head.substring(5).trim() : head;
        MainEntityType type = bill ? new BillEntityType(name) : new MainEntityType(name);
        type.addProperty(new DynamicProperty("id", Long.class, null, null));
        parseFields(line.substring(colon + 1), type, 0);
        loaded.put(name, type);
    }

    /** Parses a field list into the type and returns the position after it (a closing bracket or the end). */
    private static int parseFields(String text, DynamicObjectType type, int pos) {
        StringBuilder token = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '(') {
                String entryName = token.toString().trim();
                EntryType rowType = type instanceof EntryType ? new SubEntryType(entryName) : new EntryType(entryName);
                rowType.setParent(type);
                rowType.addProperty(new DynamicProperty("id", Long.class, null, null));
                rowType.addProperty(new DynamicProperty("seq", Integer.class, null, null));
                pos = parseFields(text, rowType, pos);
                type.addProperty(new DynamicProperty(entryName, DynamicObjectCollection.class, null, rowType));
                token.setLength(0);
            } else if (c == ',' || c == ')') {
                addField(token.toString().trim(), type);
                token.setLength(0);
                if (c == ')') {
                    return pos;
                }
            } else {
                token.append(c);
            }
        }
        addField(token.toString().trim(), type);
        return pos;
    }

    private static void addField(String field, DynamicObjectType type) {
        if (field.isEmpty()) {
            return;
        }
        String[] parts = field.split(":", 2);
        String kind = parts.length > 1 ? parts[1].trim() : "text";
        String ref = kind.startsWith("ref=") ? kind.substring(4).trim() : null;
        type.addProperty(new DynamicProperty(parts[0].trim(), ref != null ? DynamicObject.class : javaType(kind), ref, null));
    }

    private static Class<?> javaType(String kind) {
        switch (kind) {
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "bool":
                return Boolean.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "mlt":
                return LocaleString.class;
            case "text":
                return String.class;
            default:
                throw new IllegalArgumentException("Unknown field type " + kind);
        }
    }
}

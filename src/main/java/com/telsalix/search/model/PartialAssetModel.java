/*
 * Holds the file-level part of an asset document: depot path, revision, blur and attributes.
 * updateAttributes sorts raw server attributes. Blur and keys matching configured tag prefixes
 * become AttributeModel entries. Keys starting with dam_custom_ hold JSON, which is parsed and
 * stored in customAttributes under its own key.
 */
package com.telsalix.search.model;

import com.google.gson.Gson;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartialAssetModel extends ElasticModel implements IDataModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(PartialAssetModel.class);
    public static final String TYPE = "asset";
    private final String type = TYPE;
    private String depotFile;
    private int rev;
    private String blur;
    private List<AttributeModel> attributes;
    /**
     * Both collections are created only by the IFileSpec constructor, so attribute updates need an
     * instance built that way.
     */
    private Map<String, Object> customAttributes;

    public PartialAssetModel() {
    }

    public PartialAssetModel(IFileSpec file) {
        this.depotFile = file.getDepotPathString();
        this.rev = file.getEndRevision();
        this.attributes = new ArrayList<>();
        this.customAttributes = new HashMap<>();
    }

    @Override
    public String getId() {
        // For example, //depot/a.txt at revision 3 gives "asset-//depot/a.txt#3".
        return "asset-" + depotFile + "#" + rev;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public int getRev() {
        return rev;
    }

    public String getType() {
        return type;
    }

    public String getBlur() {
        return blur;
    }

    public void setBlur(String blur) {
        // A null blur is stored as an empty string, so the field is non-null after any set.
        this.blur = blur == null ? "" : blur;
    }

    public List<AttributeModel> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    public void setAttributes(Map<String, byte[]> map) {
        // Adds to the existing entries; nothing is cleared first.
        updateAttributes(map);
    }

    public void updateAttributes(Map<String, byte[]> map) {
        for (Map.Entry<String, byte[]> entry : map.entrySet()) {
            String key = entry.getKey();
            // Attribute values are decoded as UTF-8.
            String value = new String(entry.getValue(), StandardCharsets.UTF_8);
            if (key.equals("blur")) {
                AttributeModel attribute = new AttributeModel(key, value);
                attributes.add(attribute);
                continue;
            }
            if (key.startsWith("dam_custom_")) {
                transposeAndAdd(key, value);
                continue;
            }
            // The first matching prefix wins, and the break keeps a key from being added twice
            // when several prefixes match. Keys that match no prefix are dropped.
            for (String prefix: ServiceConfiguration.getAttributeTags()) {
                if (key.startsWith(prefix)) {
                    AttributeModel attribute = new AttributeModel(key, value);
                    attributes.add(attribute);
                    break;
                }
            }
        }
    }

    private void transposeAndAdd(String key, String value) {
        try {
            Gson gson = new Gson();
            CustomAttribute customAttribute = gson.fromJson(value, CustomAttribute.class);
            String newKey = customAttribute.getKey();
            // Keeps the value only if the JSON's key appears inside the attribute name:
            // dam_custom_color with {"key":"color","value":"red"} stores color as red. A missing
            // key makes contains throw, and that is logged as a format error.
            if (key.contains(newKey)) {
                customAttributes.put(newKey, customAttribute.getValue());
            } else {
                LOGGER.error("Keys don't match. Custom attribute not indexed: " + key);
            }
        } catch (Exception e) {
            // Malformed JSON or any other failure is logged and the attribute is skipped.
            LOGGER.error("Incorrect format. Custom attribute not indexed: " + key);
        }
    }

    public static class CustomAttribute {
        /**
         * Transient, so Gson neither reads nor writes it, and it stays null after parsing.
         */
        private transient String name;
        private String key;
        private Object value;

        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

    }

}

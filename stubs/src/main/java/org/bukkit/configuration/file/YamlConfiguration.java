// Stand-in for the Bukkit 1.8.8 API: only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration stored as YAML. ItemStacks are written as maps tagged with
 * "==: org.bukkit.inventory.ItemStack" and turned back into ItemStacks on load.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";
    private static final String ITEM_TYPE = "org.bukkit.inventory.ItemStack";

    @Override
    public String saveToString() {
        Map<String, Object> tree = toPlain(this);
        if (tree.isEmpty()) {
            return "";
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        return new Yaml(new Representer(options), options).dump(tree);
    }

    /** Reads the file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
            if (data instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                    config.set(String.valueOf(entry.getKey()), fromPlain(entry.getValue()));
                }
            }
        } catch (Exception exception) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            result.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return result;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection) {
            return toPlain((ConfigurationSection) value);
        }
        if (value instanceof ItemStack) {
            return itemToMap((ItemStack) value);
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) {
                list.add(toPlain(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            }
            return map;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Any other value is saved as its toString text; Bukkit instead writes a
        // ConfigurationSerializable value as its serialized map, so such an object does not load
        // back as itself here.
        return value.toString();
    }

    /** Lists keep their items; maps tagged as ItemStack become ItemStacks, other maps become sections via set. */
    private static Object fromPlain(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(fromPlain(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Only the ItemStack tag is turned back into an object; Bukkit deserializes a map
            // tagged with any registered ConfigurationSerializable class.
            if (ITEM_TYPE.equals(map.get(TYPE_KEY))) {
                ItemStack item = itemFromMap(map);
                if (item != null) {
                    return item;
                }
            }
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result.put(String.valueOf(entry.getKey()), fromPlain(entry.getValue()));
            }
            return result;
        }
        return value;
    }

    private static Map<String, Object> itemToMap(ItemStack item) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, ITEM_TYPE);
        map.put("type", item.getType().name());
        // The amount is always written, even when it is 1, which Bukkit's ItemStack serialization
        // leaves out.
        map.put("amount", item.getAmount());
        if (item.getDurability() != 0) {
            map.put("damage", (int) item.getDurability());
        }
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            // Bukkit writes the meta map with its own ItemMeta type keys and every meta field;
            // here it is an untagged map holding at most a display name, lore, enchantments and
            // skull owner, so other meta is lost on save.
            Map<String, Object> metaMap = new LinkedHashMap<>();
            if (meta.hasDisplayName()) {
                metaMap.put("display-name", meta.getDisplayName());
            }
            if (meta.hasLore()) {
                metaMap.put("lore", meta.getLore());
            }
            if (meta.hasEnchants()) {
                Map<String, Object> enchants = new LinkedHashMap<>();
                for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                    enchants.put(entry.getKey().getName(), entry.getValue());
                }
                metaMap.put("enchants", enchants);
            }
            if (meta instanceof SkullMeta && ((SkullMeta) meta).hasOwner()) {
                metaMap.put("skull-owner", ((SkullMeta) meta).getOwner());
            }
            if (!metaMap.isEmpty()) {
                map.put("meta", metaMap);
            }
        }
        return map;
    }

    /** Null when the material is unknown, so the raw map is kept instead. */
    private static ItemStack itemFromMap(Map<?, ?> map) {
        Material type = Material.getMaterial(String.valueOf(map.get("type")));
        if (type == null) {
            return null;
        }
        Object amount = map.get("amount");
        Object damage = map.get("damage");
        ItemStack item = new ItemStack(type, amount instanceof Number ? ((Number) amount).intValue() : 1,
                damage instanceof Number ? ((Number) damage).shortValue() : 0);
        if (map.get("meta") instanceof Map) {
            Map<?, ?> metaMap = (Map<?, ?>) map.get("meta");
            ItemMeta meta = item.getItemMeta();
            if (metaMap.get("display-name") != null) {
                meta.setDisplayName(String.valueOf(metaMap.get("display-name")));
            }
            if (metaMap.get("lore") instanceof List) {
                List<String> lore = new ArrayList<>();
                for (Object line : (List<?>) metaMap.get("lore")) {
                    lore.add(String.valueOf(line));
                }
                meta.setLore(lore);
            }
            if (metaMap.get("enchants") instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) metaMap.get("enchants")).entrySet()) {
                    Enchantment enchantment = Enchantment.getByName(String.valueOf(entry.getKey()));
                    if (enchantment != null && entry.getValue() instanceof Number) {
                        meta.addEnchant(enchantment, ((Number) entry.getValue()).intValue(), true);
                    }
                }
            }
            if (meta instanceof SkullMeta && metaMap.get("skull-owner") != null) {
                ((SkullMeta) meta).setOwner(String.valueOf(metaMap.get("skull-owner")));
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}

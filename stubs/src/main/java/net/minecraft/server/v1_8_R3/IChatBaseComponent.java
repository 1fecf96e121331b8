// Stand-in for the Minecraft 1.8.8 server internals that the plugin reaches by reflection.
package net.minecraft.server.v1_8_R3;

/** A chat text; only plain {"text":"..."} components are read. */
public interface IChatBaseComponent {
    String getText();

    class ChatSerializer {
        /** Reads the JSON component's "text" string, undoing JSON escapes. */
        public static IChatBaseComponent a(String json) {
            int start = json.indexOf("\"text\":\"");
            StringBuilder text = new StringBuilder();
            for (int i = start < 0 ? json.length() : start + 8; i < json.length() && json.charAt(i) != '"'; i++) {
                char c = json.charAt(i);
                if (c == '\\' && i + 1 < json.length()) {
                    c = json.charAt(++i);
                    // Escaped t, r, b and f stay bare letters here; JSON reads them as control
                    // characters.
                    if (c == 'n') {
                        c = '\n';
                    } else if (c == 'u' && i + 4 < json.length()) {
                        c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                        i += 4;
                    }
                }
                text.append(c);
            }
            String value = text.toString();
            return () -> value;
        }
    }
}

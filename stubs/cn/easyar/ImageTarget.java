// Stand-in for the EasyAR SDK (an AR engine no registry serves): an image target set up from a JSON
// config whose images array names the target and its image. Storage type flag 2: an absolute path.
package cn.easyar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

public class ImageTarget extends Target {
    String image;

    public boolean setup(String config, int storageType, String name) {
        try {
            JsonObject entry = JsonParser.parseString(config).getAsJsonObject()
                    .getAsJsonArray("images").get(0).getAsJsonObject();
            if (!entry.has("name") || !entry.has("image")) {
                return false;
            }
            String image = entry.get("image").getAsString();
            if ((storageType & 2) != 0 && !new File(image).isFile()) {
                return false;
            }
            this.image = image;
            this.name = name.isEmpty() ? entry.get("name").getAsString() : name;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The printed image's size, in the units of the pose: one unit square. */
    public Vec2F size() {
        return new Vec2F(1, 1);
    }
}

package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * The camera feature's endpoint on the backend stand-in: a new avatar (headPortrait, a base64
 * JPEG) for the signed-in user through PUT /uni/v3/edu/users/me. The server keeps the picture as
 * the user's headPortrait (a data: URL of the JPEG, which image loaders can show) and answers
 * with the updated user, as GET /users/me would.
 */
final class CameraRoutes implements StandInServer.Routes {

    private final StandInServer server;

    CameraRoutes(StandInServer server) {
        this.server = server;
    }

    @Override
    public JsonObject route(String method, String path, JsonElement body, String userId) {
        if (!"PUT".equals(method) || !"/uni/v3/edu/users/me".equals(path)
                || !body.isJsonObject() || !body.getAsJsonObject().has("headPortrait")) {
            return null;
        }
        String base64 = body.getAsJsonObject().get("headPortrait").getAsString();
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        // a JPEG starts with the SOI marker FF D8 FF
        if (image.length < 3 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8 || (image[2] & 0xff) != 0xff) {
            return StandInServer.envelope(4005, "头像图片格式不正确", null);
        }
        JsonObject user = server.usersById.get(userId);
        user.addProperty("headPortrait", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(image));
        return StandInServer.envelope(200, "", user);
    }
}

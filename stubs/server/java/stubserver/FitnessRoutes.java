/*
 * Part of the stand-in for the app's servers: the fitness backend's paths (profile by email,
 * profile record, feedback).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FitnessRoutes {

    /** The last profile record per email, as the app sent it. */
    public final Map<String, JsonObject> profiles = new HashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();

    FitnessRoutes(StubServer server) {
        server.route("GET", "/api/user/fitness/get/{email}", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                JsonObject profile = profiles.get(request.param("email"));
                if (profile == null) {
                    return new StubServer.Reply(404, StubServer.error("No profile for " + request.param("email")));
                }
                JsonObject results = new JsonObject();
                for (String key : new String[]{"goal", "gender", "waterTargetDaily", "stepTargetDaily", "birthDate"}) {
                    results.add(key, profile.get(key));
                }
                Map<String, Object> answer = new HashMap<>();
                answer.put("results", results);
                return answer;
            }
        });
        server.route("POST", "/api/user/fitness/record", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                String email = request.string("email");
                if (email == null) {
                    return new StubServer.Reply(400, StubServer.error("email is required"));
                }
                profiles.put(email, request.body);
                return request.body;
            }
        });
        server.route("POST", "/api/user/fitness/feedback/save", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request request) {
                feedback.add(request.body);
                return request.body;
            }
        });
    }
}

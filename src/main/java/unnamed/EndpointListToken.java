/*
 * Captures List<TimeWindowEndpoint> so Gson can parse AppHelper's saved endpoint list.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;

import java.util.List;

final class EndpointListToken extends TypeToken<List<TimeWindowEndpoint>> {
}

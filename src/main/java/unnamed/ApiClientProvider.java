package unnamed;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

/** Hands out the HTTP client the coordinator calls share, for LoginActivity's lazy value. */
public final class ApiClientProvider implements Function0<OkHttpClient> {
    public static final ApiClientProvider factory = new ApiClientProvider();

    @Override
    public OkHttpClient invoke() {
        return CoordinatorClient.getHttp();
    }
}

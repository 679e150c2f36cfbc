package com.dravonix;

import android.os.Looper;

import com.dravonix.model.User;
import com.dravonix.restclient.HttpClientController;
import com.dravonix.restclient.parameter.RegisterParameter;
import com.dravonix.restclient.response.UserInfoResponse;
import com.dravonix.storage.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement backend of stubs/backend once per test run, in a process of its own (its
 * S3Proxy dependencies must stay off the app's class path), and points the app at it.
 */
public final class TestBackend {
    private static final String URL_PROPERTY = "dravonix.test.backend";

    private TestBackend() {
    }

    public static synchronized String url() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null) {
            try {
                final Process process = new ProcessBuilder("java", "-jar", "stubs/backend/target/backend.jar", "0", "",
                        new File("src/test/photos").getAbsolutePath())
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
                if (line == null || !line.startsWith("READY ")) {
                    throw new IllegalStateException("backend did not start: " + line);
                }
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                url = "http://127.0.0.1:" + line.substring(6).trim();
                System.setProperty(URL_PROPERTY, url);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return url;
    }

    /** Points the app's server setting at the replacement. */
    public static String pointApp() {
        String url = url();
        Settings.setServerUrl(RuntimeEnvironment.getApplication(), url);
        return url;
    }

    /** Runs the main looper (where Retrofit answers) until the condition holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a service of the app and waits for its answer; a failure is thrown. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Consumer<Callback<T>> request) {
        final Object[] answer = new Object[1];
        request.accept(new Callback<T>() {
            @Override
            public void success(T response, Response raw) {
                answer[0] = response;
            }

            @Override
            public void failure(RetrofitError error) {
                answer[0] = error;
            }
        });
        waitFor(() -> answer[0] != null);
        if (answer[0] instanceof RetrofitError) {
            throw (RetrofitError) answer[0];
        }
        return (T) answer[0];
    }

    /** Registers (or logs in) a user at the backend and stores it as LoginActivity does. */
    public static void storeUser(String email, String password) {
        User.getInstance().updateUser(TestBackend.<UserInfoResponse>await(callback -> HttpClientController.getInstance().provideUserService()
                .register(new RegisterParameter(RuntimeEnvironment.getApplication(), email, email, password, "", "", "0"), callback)));
    }
}

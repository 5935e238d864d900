/*
 * Plays the device side for the playlist managers. run() reads a command file of startservice,
 * push and pull lines, as am and adb would use them, and after each line settles the app and
 * prints the broadcasts sent since the previous line. start() delivers an intent to a service kept
 * in the running map, creating it once per class. settle() repeats draining the main looper, the
 * worker loopers and the AsyncTask pool, delivers started services and destroys stopped ones,
 * until a pass finds nothing to do. PlaylistManagerTest uses the same methods as its harness.
 */
package com.garnonix.qurankarim_warch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part, as a device's am startservice and adb push/pull do it; Robolectric is the
 * device. Run: mvn -q test -Dtest=ServiceHost -Dcommands=FILE. After each command the app runs
 * until it is idle and the broadcasts it sent are printed, one a line. The tests use it as harness.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services by class name, kept until they stop themselves; settle then removes and destroys
     * them.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Increases with each delivery, so every start gets its own id as the system gives it.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // Index of the first broadcast not yet printed.
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits into one empty word, so it is skipped like a # comment line.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("startservice")) {
                start(intent(words));
            } else if (words[0].equals("push")) {
                // push LOCAL NAME copies a host file into the app's files directory, overwriting
                // any file already there.
                Files.copy(Paths.get(words[1]), new File(app.getFilesDir(), words[2]).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } else if (words[0].equals("pull")) {
                // pull NAME prints that file as UTF-8 text.
                System.out.println(new String(Files.readAllBytes(new File(app.getFilesDir(), words[1]).toPath()),
                        StandardCharsets.UTF_8));
            } else {
                throw new IllegalArgumentException("unknown command: " + line);
            }
            settle();
            List<Intent> sent = broadcasts();
            for (Intent broadcast : sent.subList(printed, sent.size())) {
                System.out.println(describe(broadcast));
            }
            printed = sent.size();
        }
    }

    /** An intent from am's words: -n .Class, -a ACTION, --es/--ei/--el/--ez KEY VALUE. */
    Intent intent(String... words) {
        Intent intent = new Intent();
        // words[0] is the command itself, so parsing starts at 1; each option consumes its key
        // and, for extras, a value, so a missing word throws ArrayIndexOutOfBoundsException.
        for (int i = 1; i < words.length; i++) {
            String option = words[i];
            String key = words[++i];
            switch (option) {
                case "-n":
                    // A name starting with a dot is relative to the app package, as with am, e.g.
                    // .Audio68750_PlaylistManager.
                    intent.setClassName(app, key.startsWith(".") ? app.getPackageName() + key : key);
                    break;
                case "-a":
                    intent.setAction(key);
                    break;
                case "--es":
                    intent.putExtra(key, words[++i]);
                    break;
                case "--ei":
                    String number = words[++i];
                    // @type/name resolves to a resource id, e.g. @array/track_files, so command
                    // files can pass the array ids the managers expect.
                    intent.putExtra(key, number.startsWith("@")
                            ? app.getResources().getIdentifier(number.substring(1), null, app.getPackageName())
                            : Integer.parseInt(number));
                    break;
                case "--el":
                    intent.putExtra(key, Long.parseLong(words[++i]));
                    break;
                case "--ez":
                    intent.putExtra(key, Boolean.parseBoolean(words[++i]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown option: " + option);
            }
        }
        return intent;
    }

    /** Delivers an intent to its service, created on first use, as startService does. */
    Service start(Intent intent) throws ReflectiveOperationException {
        // The intent must name an explicit component; without one getComponent() is null and this
        // throws NullPointerException.
        Service service = service(intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    @SuppressWarnings("unchecked")
    Service service(String className) throws ClassNotFoundException {
        Service service = running.get(className);
        if (service == null) {
            // create() runs onCreate once per class, which for an IntentService starts its worker
            // thread.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            running.put(className, service);
        }
        return service;
    }

    IBinder bind(Class<? extends Service> serviceClass) throws ClassNotFoundException {
        // Calls onBind directly, creating the service first if it is not yet running.
        return service(serviceClass.getName()).onBind(new Intent(app, serviceClass));
    }

    /** Delivers the intents that the app started; true if there were any. */
    boolean deliverStarted() throws ReflectiveOperationException {
        boolean any = false;
        // The shadow records each intent the app passes to startService; delivering them here lets
        // services that start others run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            start(intent);
        }
        return any;
    }

    /** Runs the main looper, the services' workers and the async tasks until nothing is left to do. */
    void settle() throws ReflectiveOperationException, InterruptedException {
        boolean busy;
        // Each stage can create work for another, so the pass repeats while any stage did
        // something.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            busy = deliverStarted();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Skips the main looper, already idled, and loopers whose thread has ended.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Polls until every task submitted to AsyncTask's pool has completed.
            while (tasks.getCompletedTaskCount() < tasks.getTaskCount()) {
                Thread.sleep(5);
            }
            for (Iterator<Service> services = running.values().iterator(); services.hasNext(); ) {
                Service service = services.next();
                // A service that called stopSelf is destroyed and removed, so a later start
                // creates a fresh instance; this counts as work.
                if (shadowOf(service).isStoppedBySelf()) {
                    services.remove();
                    service.onDestroy();
                    busy = true;
                }
            }
            // Messages that workers or tasks posted to the main looper force another pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        } while (busy);
    }

    List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    static String describe(Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras print in sorted key order, so the same broadcast gives the same line on every
            // run.
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return line.toString();
    }
}

/*
 * Part of the device stand-in (see Device): the system's service manager. Robolectric records startService and
 * bindService calls but runs no service; this creates the app's services on first start or bind, delivers
 * onStartCommand and the binder on the main thread, and destroys a service once it is stopped and unbound.
 */
package stubs.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

final class Services {
    private static final class Record {
        ServiceController<? extends Service> controller;
        IBinder binder;
        Intent bindIntent;
        final Set<ServiceConnection> connections = new HashSet<>();
        boolean started;
        int lastStartId;
    }

    private static final Map<String, Record> RECORDS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Services() {
    }

    private static ComponentName component(Context context, Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        android.content.pm.ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static Record record(ComponentName component, Intent intent) {
        Record record = RECORDS.get(component.getClassName());
        if (record == null) {
            record = new Record();
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                record.controller = Robolectric.buildService(type, intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // known before onCreate: creating runs the main looper, where a start or bind of it may wait
            RECORDS.put(component.getClassName(), record);
            record.controller.create();
        }
        return record;
    }

    static ComponentName start(Context context, Intent intent) {
        ComponentName component = component(context, intent);
        if (component == null) {
            return null;
        }
        MAIN.post(() -> {
            Record record = record(component, intent);
            record.started = true;
            // Flags are always 0, so onStartCommand never sees a redelivery or retry flag.
            record.controller.withIntent(intent).startCommand(0, ++record.lastStartId);
        });
        return component;
    }

    static boolean stop(Context context, Intent intent) {
        ComponentName component = component(context, intent);
        Record record = component == null ? null : RECORDS.get(component.getClassName());
        if (record == null || !record.started) {
            return false;
        }
        record.started = false;
        destroyIfUnused(record);
        return true;
    }

    static void stoppedSelf(Service service, int startId) {
        Record record = RECORDS.get(service.getClass().getName());
        if (record != null && record.controller.get() == service && (startId < 0 || startId == record.lastStartId)) {
            MAIN.post(() -> {
                record.started = false;
                destroyIfUnused(record);
            });
        }
    }

    static boolean bind(Context context, Intent intent, ServiceConnection connection) {
        ComponentName component = component(context, intent);
        if (component == null) {
            return false;
        }
        MAIN.post(() -> {
            Record record = record(component, intent);
            if (record.binder == null) {
                record.bindIntent = intent;
                // One binder serves every later bind whatever its intent, and onRebind is never
                // called, unlike Android, which calls onBind once per distinct intent.
                record.binder = record.controller.get().onBind(intent);
            }
            record.connections.add(connection);
            // A null binder still reaches onServiceConnected, where Android calls onNullBinding
            // instead.
            connection.onServiceConnected(component, record.binder);
        });
        return true;
    }

    static void unbind(ServiceConnection connection) {
        for (Record record : RECORDS.values()) {
            // Only the first service holding this connection is unbound, where Android releases
            // all of that connection's bindings.
            if (record.connections.remove(connection) && record.connections.isEmpty()) {
                record.controller.get().onUnbind(record.bindIntent);
                record.binder = null;
                destroyIfUnused(record);
                return;
            }
        }
    }

    private static void destroyIfUnused(Record record) {
        if (!record.started && record.connections.isEmpty() && RECORDS.containsValue(record)) {
            RECORDS.values().remove(record);
            record.controller.destroy();
        }
    }
}

/*
 * Runs one small job chosen by kind, casting target and argument to whatever that job needs: a
 * serial-executor step, a font callback, a strict-mode rethrow, a delayed profile write, a status
 * label update, a DelayedRunner firing, a LAN client hand-off, a VPN keep-alive loop, a chat
 * message arrival, or a USB/IP client session. Every listed case returns or throws inside the
 * switch, so only kind 2 or an unlisted kind reaches the USB/IP session code after it. Any
 * Throwable leaves run() unchanged through sneakyThrow.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import app.nullport.endpoint.MainActivity;
import app.nullport.endpoint.R;
import app.nullport.endpoint.service.NullPortVpnService;
import app.nullport.endpoint.ui.ChatRoomActivity;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class DispatchRunnable implements Runnable {
    /**
     * target and argument are kept as Object and cast only in run(), so a kind paired with the
     * wrong types fails with ClassCastException when the runnable runs, not when it is built.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        try {
            switch(this.kind) {
                case 0: {
                    SerialExecutor executor = (SerialExecutor)target;
                    Runnable command = (Runnable)argument;
                    executor.getClass();
                    // scheduleNext sits in finally so the executor moves on to its next task even
                    // when command throws; the exception still propagates afterwards.
                    try {
                        command.run();
                        return;
                    } finally {
                        executor.scheduleNext();
                    }
                }
                case 5: {
                    MainActivity activity = (MainActivity)target;
                    String s = (String)argument;
                    RuntimeHelpers.checkNotNullParameter(activity, "this$0");
                    RuntimeHelpers.checkNotNullParameter(s, "$state");
                    TextView detailsView = (TextView)activity.findViewById(R.id.attached_device_details);
                    String detailsText = "Relay: " + s + " • Local endpoint: 127.0.0.1:3241";
                    detailsView.setText((CharSequence)detailsText);
                    return;
                }
                case 4: {
                    ProfileInstallerInitializer initializeAsync = (ProfileInstallerInitializer)target;
                    Context context = (Context)argument;
                    initializeAsync.getClass();
                    // From API 28 the handler is an async one. Older versions get a plain
                    // main-looper Handler.
                    Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? HandlerCompat.createAsync(Looper.getMainLooper())
                            : new Handler(Looper.getMainLooper());
                    // Math.max(1000, 1) is 1000, so jitter is 0 to 999 and the write fires 5000 to
                    // 5999 ms later; e.g. a jitter of 250 gives 5250 ms.
                    int jitter = (new Random()).nextInt(Math.max(1000, 1));
                    // The handler only times the delay; writeProfile is handed to a new
                    // BackgroundExecutor rather than run inside the handler callback.
                    handler.postDelayed(() -> new BackgroundExecutor().execute(() -> ProfileInstaller.writeProfile(context)), 5000 + jitter);
                    return;
                }
                case 3: {
                    String fragmentName = (String)target;
                    Throwable violation = (Throwable)argument;
                    RuntimeHelpers.checkNotNullParameter(violation, "$violation");
                    // The violation is logged with the fragment name and then rethrown, so this
                    // case always ends by throwing.
                    Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + fragmentName, (Throwable)violation);
                    throw violation;
                }
                case 1: {
                    ResourcesCompat.FontCallback typefaceTarget = (ResourcesCompat.FontCallback)target;
                    Typeface typeface = (Typeface)argument;
                    typefaceTarget.onFontRetrieved(typeface);
                    return;
                }
                case 6: {
                    DelayedRunner runner = (DelayedRunner)target;
                    Function0<?> action = (Function0<?>)argument;
                    RuntimeHelpers.checkNotNullParameter(runner, "this$0");
                    RuntimeHelpers.checkNotNullParameter(action, "$action");
                    // Both are cleared before the action runs, so a schedule call made from inside
                    // the action, or any time after this point, is accepted instead of being
                    // dropped by compareAndSet.
                    runner.scheduled.set(false);
                    runner.pending = null;
                    action.invoke();
                    return;
                }
                case 8: {
                    NullPortVpnService service = (NullPortVpnService)target;
                    okhttp3.WebSocket webSocket = (okhttp3.WebSocket)argument;
                    RuntimeHelpers.checkNotNullParameter(service, "this$0");
                    RuntimeHelpers.checkNotNullParameter(webSocket, "$webSocket");

                    // The loop ends only when service.running is false; the flag is checked before
                    // and after each 15 s sleep, so a stop during the sleep skips the send.
                    while(true) {
                        AtomicBoolean running = service.running;
                        if(!running.get()) {
                            return;
                        }

                        // Any exception in the body, including an InterruptedException from the
                        // sleep, is dropped and the loop goes on.
                        try {
                            Thread.sleep(15000L);
                            if(!running.get()) {
                                return;
                            }

                            // elapsedRealtime is monotonic, so clock changes cannot skew the gap;
                            // e.g. a last send at 100000 and now at 115200 gives 15200, and a
                            // keep-alive goes out.
                            long now = SystemClock.elapsedRealtime();
                            AtomicLong lastKeepAliveAt = service.lastKeepAliveAt;
                            if(now - lastKeepAliveAt.get() >= 15000L) {
                                long epoch10Min = service.getElapsedTenMinutes();
                                // The packet carries the session counter, the value 1 and two
                                // empty arrays, encoded with the key that deriveKey gives for the
                                // current getElapsedTenMinutes value.
                                byte[] keepAlive = new NullPortVpnPacket(service.sessionCounter, 1, new byte[0], new byte[0]).encode(service.deriveKey(epoch10Min));
                                byte[] data = Arrays.copyOf(keepAlive, keepAlive.length);
                                // When send returns false, neither the timestamp nor bytesSent
                                // changes, so the next pass retries.
                                if(webSocket.send(okio.ByteString.of(data))) {
                                    lastKeepAliveAt.set(now);
                                    service.bytesSent.addAndGet((long) keepAlive.length);
                                }
                            }
                        } catch(Exception exception) {
                        }
                    }
                }
                case 9: {
                    ChatRoomActivity activity = (ChatRoomActivity)target;
                    ChatMessage message = (ChatMessage)argument;

                    RuntimeHelpers.checkNotNullParameter(activity, "this$0");
                    RuntimeHelpers.checkNotNullParameter(message, "$message");
                    // adapter, sessionStore, roomCode and notifier must each be set before this
                    // runs; a null one raises throwUninitializedPropertyAccessException.
                    ChatAdapter adapter = activity.adapter;
                    if(adapter == null) {
                        RuntimeHelpers.throwUninitializedPropertyAccessException("adapter");
                        throw null;
                    }

                    List messages = adapter.messages;
                    messages.add(message);
                    int i = messages.size() - 1;
                    // Only the new last position is reported; e.g. appending to 4 messages gives
                    // index 4.
                    adapter.notifyItemInserted(i);
                    RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.chat_message_recycler);
                    RuntimeHelpers.checkNotNull(recycler);
                    activity.scrollToLatest(recycler);
                    AuthStore sessionStore = activity.sessionStore;
                    if(sessionStore == null) {
                        RuntimeHelpers.throwUninitializedPropertyAccessException("sessionStore");
                        throw null;
                    }

                    AuthSession session = sessionStore.currentSession();
                    // With no current session ownName is null, and a case-insensitive equals
                    // against null is false, so every non-empty sender then triggers a
                    // notification.
                    String ownName = session != null ? session.getDisplayName() : null;
                    String sender = message.sender;
                    // Only notify for messages sent by someone else
                    if(sender.length() > 0 && !StringsKt.equals(sender, ownName, true)) {
                        String hashRoomCode = activity.roomCode;
                        int notificationId;
                        if(hashRoomCode == null) {
                            RuntimeHelpers.throwUninitializedPropertyAccessException("roomCode");
                            throw null;
                        }

                        // Using the room code's hash as request code gives each room its own
                        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extra on one made
                        // earlier for that room.
                        int requestCode = hashRoomCode.hashCode();
                        Intent openingIntent = new Intent((Context)activity, ChatRoomActivity.class);
                        String extraRoomCode = activity.roomCode;
                        if(extraRoomCode == null) {
                            RuntimeHelpers.throwUninitializedPropertyAccessException("roomCode");
                            throw null;
                        }

                        Intent intent = openingIntent.putExtra("extra_room_code", extraRoomCode);
                        PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        CallNotificationHelper notifier = activity.notifier;
                        if(notifier == null) {
                            RuntimeHelpers.throwUninitializedPropertyAccessException("notificationManager");
                            throw null;
                        }

                        String roomCode = activity.roomCode;
                        if(roomCode == null) {
                            RuntimeHelpers.throwUninitializedPropertyAccessException("roomCode");
                            throw null;
                        }

                        RuntimeHelpers.checkNotNull(pendingIntent);
                        String preview = message.text;
                        RuntimeHelpers.checkNotNullParameter(preview, "preview");
                        // When tryAcquire returns false, the message stays in the list but no
                        // notification is posted; only a warning is logged.
                        if(!CallNotificationHelper.tryAcquire(notifier, false)) {
                            String droppedMessage = "Chat message notification dropped by rate limit for room " + roomCode;
                            Log.w(notifier.getTag(), droppedMessage);
                            return;
                        }

                        NotificationBuilder builder = new NotificationBuilder(notifier.getContext(), "nullport_chat_message_channel");
                        builder.setContentTitle(sender);
                        builder.setContentText(preview);
                        builder.setSmallIcon(android.R.drawable.ic_dialog_email);
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        builder.setAutoCancel(true);
                        builder.setContentIntent(pendingIntent);
                        Notification notification = builder.build();
                        RuntimeHelpers.checkNotNullExpressionValue(notification, "build(...)");
                        // A fixed id per room makes a new message replace that room's earlier
                        // notification instead of stacking; e.g. a hash of 100 gives id 9300.
                        notificationId = roomCode.hashCode() + 9200;
                        notifier.getNotificationManager().notify(notificationId, notification);
                    }

                    return;
                }
                case 7: {
                    LanFileHost host = (LanFileHost)target;
                    Socket socket = (Socket)argument;
                    RuntimeHelpers.checkNotNullParameter(host, "this$0");
                    RuntimeHelpers.checkNotNullParameter(socket, "$client");
                    host.handleClient(socket);
                    return;
                }
            }

            // Serves one accepted USB/IP client until it closes, an error occurs, or
            // server.running turns false.
            UsbIpServer server = (UsbIpServer)target;
            Socket socket = (Socket)argument;
            RuntimeHelpers.checkNotNullParameter(server, "this$0");
            RuntimeHelpers.checkNotNullParameter(socket, "$client");
            String connectedMessage = "Client connected from " + socket.getRemoteSocketAddress();
            String tag = server.logTag;
            Log.i(tag, connectedMessage);
            // Disabling Nagle batching sends each small reply without waiting to coalesce.
            socket.setTcpNoDelay(true);

            try {
                InputStream input = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] header = new byte[8];

                while(server.running.get()) {
                    // The first byte is read alone so that a close between packets (-1) ends the
                    // session quietly, while a close partway through the header throws
                    // EOFException.
                    int firstByte = input.read();
                    if(firstByte < 0) {
                        return;
                    }
                    header[0] = (byte)firstByte;

                    // Read the rest of the 8-byte header
                    int bytesRead;
                    // read may return fewer bytes than asked, so this loops until all 8 are in;
                    // e.g. reads of 3 then 4 fill offsets 1 to 7.
                    for(int offset = 1; offset < 8; offset += bytesRead) {
                        bytesRead = input.read(header, offset, 8 - offset);
                        if(bytesRead < 0) {
                            throw new EOFException("Client closed connection mid-packet");
                        }
                    }

                    // The header is big-endian: two unsigned 16-bit words, then a 32-bit int that
                    // is read only on the command path below.
                    ByteBuffer headerBuffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
                    int firstWord = headerBuffer.getShort() & 0xffff;
                    int secondWord = 0xffff & headerBuffer.getShort();

                    // The pairs 273/32773 and 273/32771 go to sendDeviceList and handleImport, and
                    // skip the seqNum read.
                    if(firstWord == 273 && secondWord == 32773) {
                        RuntimeHelpers.checkNotNull(out);
                        server.sendDeviceList(out);
                        continue;
                    }

                    if(firstWord == 273 && secondWord == 32771) {
                        RuntimeHelpers.checkNotNull(out);
                        server.handleImport(input, out);
                        continue;
                    }

                    // Other packets join both words into one 32-bit command: words 0 and 1 give 1,
                    // sent to handleSubmit, and words 0 and 2 give 2, sent to handleUnlink, each
                    // with the seqNum from header bytes 4 to 7.
                    int opCode = firstWord << 16 | secondWord;
                    int seqNum = headerBuffer.getInt();
                    if(opCode != 1) {
                        if(opCode != 2) {
                            Log.w(tag, "Unsupported USB/IP command: cmd=0x" + Integer.toHexString(opCode) + ", w1=0x" + Integer.toHexString(firstWord) + ", w2=0x" + Integer.toHexString(secondWord));
                            continue;
                        }

                        RuntimeHelpers.checkNotNull(out);
                        server.handleUnlink(seqNum, input, out);
                        continue;
                    }

                    RuntimeHelpers.checkNotNull(out);
                    server.handleSubmit(seqNum, input, out);
                }
            } catch (Exception sessionException) {
                // The finally below closes the socket on every exit, including the quiet return
                // above, and ignores close failures.
                Log.w(tag, "Client session ended: " + sessionException.getMessage());
            } finally {
                try {
                    socket.close();
                } catch (Exception closeException) {
                }
            }

            return;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them on run().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is erased, so this cast does no runtime check and the throwable leaves with its own
        // type.
        throw (T) throwable;
    }
}

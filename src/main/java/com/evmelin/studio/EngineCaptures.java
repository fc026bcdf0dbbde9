package com.evmelin.studio;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mirth.connect.model.Channel;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Host half of {@link Captures}: the engine's controllers, the engine's encryption, and a folder
 * under the engine's data directory.
 */
public final class EngineCaptures implements Captures.Engine {

  /**
   * Volatile so that get() and the worker's tick read it without taking the class lock.
   */
  private static volatile Captures instance;

  /**
   * Guarded by the class lock. It is non-null and not terminated either while a round runs or
   * while a stopped round is still draining.
   */
  private static ScheduledExecutorService worker;

  /** Whether the extension asked for captures and has not since been shut down. */
  private static boolean wanted;

  /** A starter parked until the previous round's worker finishes; dropped if the extension stops
   *  in the meantime. */
  private static Thread pendingStart;

  public static Captures get() {
    return instance;
  }

  public static synchronized void startup() {
    // Tracked apart from instance, which is only set once opening succeeds.
    wanted = true;
    if (worker != null && !worker.isTerminated()) {
      // Started already, or a previous round still shutting down: start only after the old
      // worker has terminated, and only once.
      if (instance != null || pendingStart != null) return;
      ScheduledExecutorService draining = worker;
      System.err.println(
          "Evmelin Hub: captures start when the previous capture round finishes.");
      pendingStart =
          new Thread(
              () -> {
                try {
                  // Waits without a deadline, so two workers never write to one capture folder.
                  while (!draining.awaitTermination(1, TimeUnit.MINUTES)) {}
                } catch (InterruptedException interrupted) {
                  Thread.currentThread().interrupt();
                }
                synchronized (EngineCaptures.class) {
                  if (pendingStart == Thread.currentThread()) pendingStart = null;
                  // A stop or restart while the drain ran must not create a round nothing stops.
                  if (wanted && worker == draining && draining.isTerminated()) {
                    // Cleared before opening, so that if opening fails no worker is recorded and a
                    // later startup() opens at once.
                    worker = null;
                    startNow();
                  }
                }
              },
              "Evmelin capture start");
      // Daemon, so a starter still waiting never keeps the JVM alive.
      pendingStart.setDaemon(true);
      pendingStart.start();
      return;
    }
    // Any worker left here has terminated, so it is forgotten before a new round opens.
    worker = null;
    startNow();
  }

  /**
   * Runs only with the class lock held, from startup() or from the parked starter.
   */
  private static void startNow() {
    try {
      // Any failure to open captures must not abort engine startup.
      Captures next = opener.get();
      // Published before the worker exists, so get() can return it as soon as opening succeeds.
      instance = next;
      worker =
          Executors.newSingleThreadScheduledExecutor(
              task -> {
                Thread thread = new Thread(task, "Evmelin capture");
                thread.setDaemon(true);
                // Lowest priority, below the channel workers.
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
              });
      // Fixed delay on a single thread, so ticks never overlap. A slow tick pushes the next one
      // back 2 s from its end.
      worker.scheduleWithFixedDelay(
          () -> {
            Captures running = instance;
            // A tick acts only while this round's captures are still current, so it stops once
            // shutdown() clears instance.
            if (running == next) running.tick();
          },
          2_000,
          2_000,
          TimeUnit.MILLISECONDS);
    } catch (Throwable unavailable) {
      // The catch covers errors as well as exceptions, and no round is left half published.
      instance = null;
      System.err.println(
          "Evmelin Hub: captures are unavailable on this engine: "
              + unavailable.getClass().getSimpleName());
    }
  }

  public static synchronized void shutdown() {
    // Cleared first, so a parked starter that wakes after this creates no round.
    wanted = false;
    instance = null;
    if (pendingStart != null) {
      // The pending start is abandoned.
      pendingStart.interrupt();
      pendingStart = null;
    }
    if (worker != null) {
      // Interrupts a tick in progress and cancels the scheduled ones.
      worker.shutdownNow();
      try {
        // Waits briefly; a worker still running stays recorded, so a later startup() waits for it.
        if (worker.awaitTermination(2, TimeUnit.SECONDS)) worker = null;
      } catch (InterruptedException interrupted) {
        // The interrupt flag is restored; the worker stays recorded, so the next startup() parks
        // until it ends.
        Thread.currentThread().interrupt();
      }
    }
  }

  /** Opens the captures under the engine's data directory; package-private so it can be replaced. */
  static Supplier<Captures> opener = EngineCaptures::open;

  /**
   * Saved captures are loaded before this returns. Any failure here reaches startNow(), which logs
   * it and leaves captures off.
   */
  private static Captures open() {
    Path home =
        Paths.get(
            com.mirth.connect.server.controllers.ConfigurationController.getInstance()
                .getApplicationDataDir(),
            "evmelin-captures");
    Captures captures =
        new Captures(
            new EngineCaptures(),
            new FileStore(home, new EngineCipher()),
            EngineCaptures::record,
            System::currentTimeMillis);
    captures.load();
    return captures;
  }

  // ---- Captures.Engine -----------------------------------------------------

  @Override
  public Channel deployed(String channelId) {
    Channel runtime =
        com.mirth.connect.server.controllers.ChannelController.getInstance()
            .getDeployedChannelById(channelId);
    if (runtime == null) return null;
    // A deep copy, so changes to it cannot reach the live deployed channel.
    com.mirth.connect.model.converters.ObjectXMLSerializer serializer =
        com.mirth.connect.model.converters.ObjectXMLSerializer.getInstance();
    // The serialize-and-deserialize round trip is what makes the copy.
    return serializer.deserialize(serializer.serialize(runtime), Channel.class);
  }

  @Override
  public boolean isDeployed(String channelId) {
    return com.mirth.connect.server.controllers.ChannelController.getInstance()
            .getDeployedChannelById(channelId)
        != null;
  }

  @Override
  public String storageProblem(Channel channel) {
    com.mirth.connect.model.ChannelProperties properties = channel.getProperties();
    // A channel without properties is reported as having no storage problem.
    if (properties == null) return null;
    com.mirth.connect.model.MessageStorageMode mode = properties.getMessageStorageMode();
    if (mode == com.mirth.connect.model.MessageStorageMode.METADATA
        || mode == com.mirth.connect.model.MessageStorageMode.DISABLED)
      return "This channel doesn't store the original message (its message storage is set to "
          + mode.name().toLowerCase(Locale.ROOT)
          + "), so a capture has nothing to replay. Choose Raw, Production or Development "
          + "storage in the channel's settings first.";
    // "Remove content on completion" removes the raw content a capture needs.
    if (properties.isRemoveContentOnCompletion() && !properties.isRemoveOnlyFilteredOnCompletion())
      return "This channel removes message content once a message is processed, so a capture has "
          + "nothing to replay. Untick \"Remove content on completion\" in the channel's settings "
          + "first.";
    return null;
  }

  @Override
  public long maxMessageId(String channelId) {
    try {
      return com.mirth.connect.server.controllers.MessageController.getInstance()
          .getMaxMessageId(channelId, true);
    } catch (Exception unreadable) {
      // A maximum that can't be read counts as 0.
      return 0;
    }
  }

  @Override
  public Captures.Stored message(String channelId, long id) {
    com.mirth.connect.donkey.model.message.Message message;
    try {
      message =
          com.mirth.connect.server.controllers.MessageController.getInstance()
              .getMessageContent(channelId, id, null);
    } catch (Exception unreadable) {
      return null;
    }
    if (message == null) return null;
    // Entry 0 is taken as the source connector. Without it, the raw content stays null.
    com.mirth.connect.donkey.model.message.ConnectorMessage source =
        message.getConnectorMessages().get(0);
    // The source's raw content, only when it isn't encrypted; never the transformed content.
    String raw = null;
    if (source != null && source.getRaw() != null && !source.getRaw().isEncrypted())
      raw = source.getRaw().getContent();
    // A missing received date is recorded as 0.
    long at = message.getReceivedDate() == null ? 0 : message.getReceivedDate().getTimeInMillis();
    // The full engine message is kept, because replay and its comparison need it.
    return new Captures.Stored(id, message.isProcessed(), at, raw, message);
  }

  @Override
  public Captures.Stored status(String channelId, long id) {
    // Reads only the processed flag through a search by id; loads the message if the search fails.
    try {
      com.mirth.connect.model.filters.MessageFilter filter =
          new com.mirth.connect.model.filters.MessageFilter();
      // Equal minimum and maximum ids, with a limit of 1 and no content, fetch only this message's
      // header.
      filter.setMinMessageId(id);
      filter.setMaxMessageId(id);
      java.util.List<com.mirth.connect.donkey.model.message.Message> found =
          com.mirth.connect.server.controllers.MessageController.getInstance()
              .getMessages(filter, channelId, false, 0, 1);
      if (found == null || found.isEmpty()) return null;
      com.mirth.connect.donkey.model.message.Message message = found.get(0);
      // The raw content and engine message are left null, so this result must not be passed to
      // request().
      return new Captures.Stored(
          id,
          message.isProcessed(),
          message.getReceivedDate() == null ? 0 : message.getReceivedDate().getTimeInMillis(),
          null,
          null);
    } catch (Exception unreadable) {
      // The fallback loads the full message and returns null if that fails too.
      return message(channelId, id);
    }
  }

  @Override
  public double cpuLoad() {
    // The engine process's CPU load, or -1 where the JVM doesn't report it.
    java.lang.management.OperatingSystemMXBean os =
        java.lang.management.ManagementFactory.getOperatingSystemMXBean();
    // The reported load is a fraction from 0.0 to 1.0, e.g. 0.25 for a quarter of the available
    // CPU.
    return os instanceof com.sun.management.OperatingSystemMXBean
        ? ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad()
        : -1;
  }

  /**
   * got must come from message(), because status() leaves engineMessage null.
   */
  private static TestRunner.Request request(Channel channel, Captures.Stored got) {
    com.mirth.connect.donkey.model.message.Message message =
        (com.mirth.connect.donkey.model.message.Message) got.engineMessage;
    TestRunner.Request request = new TestRunner.Request();
    request.channel = channel;
    request.raw = got.raw;
    request.inputKind = "messageId";
    request.messageId = got.id;
    com.mirth.connect.donkey.model.message.ConnectorMessage source =
        message.getConnectorMessages().get(0);
    // The source map as the engine had it, without the destination set.
    if (source != null && source.getSourceMap() != null) {
      // A copy, so removing the destination set leaves the engine's own map untouched.
      Map<String, Object> map = new java.util.HashMap<>(source.getSourceMap());
      map.remove("destinationSet");
      request.sourceMap = map;
    }
    // A replay never sends anything outside the engine.
    request.stopBeforeExternal = true;
    // Each replay is limited to 10 s.
    request.timeoutMs = 10_000;
    return request;
  }

  @Override
  public ObjectNode matches(Channel channel, Captures.Stored got, String condition) {
    // The condition runs against a replay that stops before anything external, with a limit of
    // 2_000.
    return new TestRunner(new EngineEnv()).matches(request(channel, got), condition, 2_000);
  }

  @Override
  public ObjectNode replay(Channel channel, Captures.Stored got) {
    ObjectNode run = new TestRunner(new EngineEnv()).run(request(channel, got));
    // Compare the run with what the engine actually did with the message.
    StudioService.compare(
        run, (com.mirth.connect.donkey.model.message.Message) got.engineMessage);
    return run;
  }

  /**
   * Refuses a condition that reaches outside the engine through a code template, or that isn't a
   * JavaScript expression.
   */
  @Override
  public String conditionProblem(Channel channel, String condition) {
    // The code-template check runs before any compiling, so such a condition is refused even if it
    // would compile.
    String outside = new TestRunner(new EngineEnv()).outsideKind(channel.getId(), condition);
    if (outside != null)
      return "The condition reaches outside the engine through a code template ("
          + outside
          + "). A capture condition runs on a copy of the message and may not reach outside "
          + "the engine.";
    // Compile only, never run.
    org.mozilla.javascript.Context context = org.mozilla.javascript.Context.enter();
    try {
      // Level -1 selects Rhino's interpreter, so compiling generates no Java classes.
      context.setOptimizationLevel(-1);
      // The newline before the closing bracket keeps a trailing line comment in the condition
      // from swallowing it.
      context.compileString(
          "function __c() { return (" + condition + "\n) == true; }",
          "capture condition",
          1,
          null);
      return null;
    } catch (org.mozilla.javascript.EvaluatorException invalid) {
      return "The condition isn't a JavaScript expression: " + invalid.details();
    } finally {
      // Paired with enter() in every case, including a compile error.
      org.mozilla.javascript.Context.exit();
    }
  }

  /** One audit event for a capture action, labelled as coming from Channel Studio captures. */
  private static void record(
      Captures.Capture capture, boolean succeeded, String message, Map<String, String> fields) {
    try {
      // A copy, so the caller's map is not changed, and "source" always carries the Channel Studio
      // label.
      Map<String, String> labelled = new LinkedHashMap<>(fields);
      labelled.put("source", "Evmelin Hub · Channel Studio capture");
      Map<String, String> safe = com.evmelin.connect.EventText.attributes(labelled);
      com.mirth.connect.model.ServerEvent event =
          new com.mirth.connect.model.ServerEvent(
              com.mirth.connect.server.controllers.ConfigurationController.getInstance()
                  .getServerId(),
              com.evmelin.connect.EventText.clean(message, 120),
              com.mirth.connect.model.ServerEvent.Level.INFORMATION,
              succeeded
                  ? com.mirth.connect.model.ServerEvent.Outcome.SUCCESS
                  : com.mirth.connect.model.ServerEvent.Outcome.FAILURE,
              safe);
      event.setUserId(capture.userId());
      // An empty IP address is left unset.
      if (capture.ip() != null && !capture.ip().isEmpty()) event.setIpAddress(capture.ip());
      com.mirth.connect.server.controllers.EventController.getInstance().dispatchEvent(event);
    } catch (Exception ignored) {
      // An audit record must never be able to fail the capture it records.
    }
  }

  // ---- Persistence ---------------------------------------------------------

  /** File encryption used by the store. */
  interface Cipher {
    byte[] seal(byte[] plain) throws Exception;

    byte[] open(byte[] sealed) throws Exception;
  }

  /** Compresses, then encrypts the Base64 text under the engine's key. */
  static final class EngineCipher implements Cipher {
    private com.mirth.commons.encryption.Encryptor encryptor() {
      com.mirth.commons.encryption.Encryptor key =
          com.mirth.connect.server.controllers.ConfigurationController.getInstance().getEncryptor();
      if (key == null) throw new IllegalStateException("The engine has no encryption key");
      return key;
    }

    @Override
    public byte[] seal(byte[] plain) throws Exception {
      // The order is gzip, Base64 (the encryptor takes text), encrypt, then UTF-8 bytes. open()
      // undoes these steps in exact reverse.
      String text = java.util.Base64.getEncoder().encodeToString(gzip(plain));
      return encryptor().encrypt(text).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public byte[] open(byte[] sealed) throws Exception {
      String text =
          encryptor().decrypt(new String(sealed, java.nio.charset.StandardCharsets.UTF_8));
      return gunzip(java.util.Base64.getDecoder().decode(text));
    }
  }

  static byte[] gzip(byte[] plain) throws java.io.IOException {
    java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
    try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(buffer)) {
      // The gzip trailer is written when the stream closes, so the buffer is read only after the
      // try block.
      out.write(plain);
    }
    return buffer.toByteArray();
  }

  static byte[] gunzip(byte[] compressed) throws java.io.IOException {
    try (java.util.zip.GZIPInputStream in =
        new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(compressed))) {
      // Reads at most 64 MiB.
      return in.readNBytes(64 * 1024 * 1024);
    }
  }

  /** One encrypted file per part, owner-only where the platform supports POSIX permissions. */
  static final class FileStore implements Captures.Store {
    private final Path dir;
    private final Cipher cipher;

    FileStore(Path dir, Cipher cipher) {
      this.dir = dir;
      this.cipher = cipher;
    }

    /** Anything not shaped like a capture id cannot name a path. */
    private Path folder(String id) throws IOException {
      // The id is checked before it is resolved, so no input can step outside the store folder.
      if (!Captures.CAPTURE_ID.matcher(id).matches()) throw new IOException("bad capture id");
      Path path = dir.resolve(id);
      // Permissions are set only when the folder is created; existing folders keep theirs.
      if (!Files.isDirectory(path)) {
        Files.createDirectories(path);
        try {
          Files.setPosixFilePermissions(
              dir, java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"));
          Files.setPosixFilePermissions(
              path, java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"));
        } catch (UnsupportedOperationException ignored) {
          // A platform without POSIX permissions keeps the data directory's own.
        }
      }
      return path;
    }

    private void write(Path path, byte[] plain) throws Exception {
      // Each write goes to a ".tmp" sibling and is then moved over the target, so a reader sees
      // the old file or the new one, never a partial one.
      Path temp = path.resolveSibling(path.getFileName() + ".tmp");
      Files.write(temp, cipher.seal(plain));
      try {
        Files.setPosixFilePermissions(
            temp, java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
      } catch (UnsupportedOperationException ignored) {
      }
      Files.move(
          temp,
          path,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public void saveCapture(String id, byte[] plain) throws Exception {
      write(folder(id).resolve("capture.bin"), plain);
    }

    @Override
    public void saveSnapshot(String id, int index, byte[] plain) throws Exception {
      // Snapshots sit beside capture.bin, e.g. index 3 is stored as "3.bin".
      write(folder(id).resolve(index + ".bin"), plain);
    }

    @Override
    public byte[] snapshot(String id, int index) throws Exception {
      // A malformed id reads as a missing snapshot. A file that exists but won't decrypt throws.
      if (!Captures.CAPTURE_ID.matcher(id).matches()) return null;
      Path path = dir.resolve(id).resolve(index + ".bin");
      return Files.isRegularFile(path) ? cipher.open(Files.readAllBytes(path)) : null;
    }

    @Override
    public void deleteSnapshot(String id, int index) {
      if (!Captures.CAPTURE_ID.matcher(id).matches()) return;
      try {
        Files.deleteIfExists(dir.resolve(id).resolve(index + ".bin"));
      } catch (IOException ignored) {
      }
    }

    @Override
    public void delete(String id) {
      if (!Captures.CAPTURE_ID.matcher(id).matches()) return;
      Path path = dir.resolve(id);
      if (!Files.isDirectory(path)) return;
      try (DirectoryStream<Path> parts = Files.newDirectoryStream(path)) {
        // Only the files directly inside are removed. If anything remains, the folder delete
        // fails, and that failure is ignored.
        for (Path part : parts) Files.deleteIfExists(part);
      } catch (IOException ignored) {
      }
      try {
        Files.deleteIfExists(path);
      } catch (IOException ignored) {
      }
    }

    @Override
    public Map<String, byte[]> captures() {
      Map<String, byte[]> found = new LinkedHashMap<>();
      // With no store folder yet, there are no captures.
      if (!Files.isDirectory(dir)) return found;
      try (DirectoryStream<Path> folders = Files.newDirectoryStream(dir)) {
        for (Path path : folders) {
          String id = path.getFileName().toString();
          // Only folders named like a capture id.
          if (!Captures.CAPTURE_ID.matcher(id).matches() || !Files.isDirectory(path)) continue;
          try {
            // A folder without capture.bin also ends up here, as an empty entry.
            found.put(id, cipher.open(Files.readAllBytes(path.resolve("capture.bin"))));
          } catch (Exception unreadable) {
            // One corrupt capture must not hide the rest, and must still be deletable.
            found.put(id, new byte[0]);
          }
        }
      } catch (IOException ignored) {
      }
      return found;
    }

    @Override
    public long bytesUsed() {
      long total = 0;
      if (!Files.isDirectory(dir)) return 0;
      // Captures lie at most two levels deep.
      try (Stream<Path> walk = Files.walk(dir, 2)) {
        // Every regular file counts, including leftover ".tmp" files.
        for (Path file : (Iterable<Path>) walk::iterator)
          if (Files.isRegularFile(file)) total += Files.size(file);
      } catch (IOException ignored) {
      }
      return total;
    }
  }
}

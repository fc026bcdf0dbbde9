// Stand-in for Mirth Connect, the host: loads the plugin, serves the engine API, takes console commands.
package standin;

import com.fasterxml.jackson.databind.node.*;
import com.mirth.connect.donkey.model.message.*;
import com.mirth.connect.model.*;
import com.mirth.connect.model.codetemplates.CodeTemplateLibrary;
import com.mirth.connect.model.converters.ObjectXMLSerializer;
import com.mirth.connect.model.filters.MessageFilter;
import com.mirth.connect.plugins.ServicePlugin;
import com.mirth.connect.server.controllers.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;

public final class MirthHost {
  private static final Pattern ACTION = Pattern.compile("/api/channels/([^/]+)/_(start|stop|pause|resume)");

  public static void main(String[] args) throws Exception {
    Path data = Paths.get(ConfigurationController.getInstance().getApplicationDataDir());
    read(data.resolve("channels"), Channel.class).forEach(ChannelController.getInstance()::deployChannel);
    read(data.resolve("codetemplates"), CodeTemplateLibrary.class).forEach(CodeTemplateController.getInstance()::addLibrary);
    HttpServer api = serveApi(Integer.getInteger("mirth.api.port", 8081));
    System.out.println("engine API on http://127.0.0.1:" + api.getAddress().getPort() + "/api");

    String className =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"))
            .getElementsByTagName("serverClasses").item(0).getTextContent().trim();
    ServicePlugin plugin =
        (ServicePlugin) Class.forName(className).getDeclaredConstructor().newInstance();
    String name = plugin.getPluginPointName();
    ExtensionController extensions = ExtensionController.getInstance();
    Properties props = extensions.getPluginProperties(name);
    if (props.isEmpty()) extensions.setPluginProperties(name, props = plugin.getDefaultProperties());
    for (ExtensionPermission permission : plugin.getExtensionPermissions())
      System.out.println(
          "permission: " + permission.getDisplayName() + " " + Arrays.toString(permission.getOperationNames()));
    plugin.init(props);
    plugin.start();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      String[] words = line.trim().split(" ", 3);
      if (words[0].equals("set") && line.contains("=")) {
        String[] setting = line.trim().substring(4).split("=", 2);
        props.setProperty(setting[0].trim(), setting[1].trim());
        extensions.setPluginProperties(name, props);
        plugin.update(props);
      } else if (words[0].equals("receive") && words.length == 3) {
        long id = MessageController.getInstance().getMaxMessageId(words[1], false) + 1;
        ConnectorMessage source = new ConnectorMessage(0, Status.TRANSFORMED, words[2], words[2]);
        MessageController.getInstance()
            .addMessage(words[1], new Message(id, Calendar.getInstance(), true, source));
        System.out.println("received message " + id);
      } else if (words[0].equals("stop")) plugin.stop();
      else if (words[0].equals("start")) plugin.start();
      else System.out.println("commands: set KEY=VALUE, receive CHANNEL_ID TEXT, stop, start, quit");
    }
    plugin.stop();
    System.exit(0);
  }

  private static <T> List<T> read(Path folder, Class<T> type) throws IOException {
    if (!Files.isDirectory(folder)) return List.of();
    List<T> read = new ArrayList<>();
    try (Stream<Path> files = Files.list(folder)) {
      for (Path file : files.filter(f -> f.toString().endsWith(".xml")).sorted().toList())
        read.add(ObjectXMLSerializer.getInstance().deserialize(Files.readString(file), type));
    }
    return read;
  }

  /** The engine REST API stand-in on 127.0.0.1; port 0 takes a free one. */
  public static HttpServer serveApi(int port) throws IOException {
    // Plain HTTP on the loopback address here, where the real server serves its API over HTTPS.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/", MirthHost::handle);
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
      ChannelController channels = ChannelController.getInstance();
      ObjectNode reply = JsonNodeFactory.instance.objectNode();
      Matcher action = ACTION.matcher(path);
      int status = 200;
      if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
      else if (method.equals("GET") && path.equals("/api/channels/statuses")) {
        ArrayNode statuses = reply.putObject("list").putArray("dashboardStatus");
        for (Channel channel : channels.getDeployedChannels())
          statuses.addObject().put("channelId", channel.getId()).put("name", channel.getName())
              .put("state", channels.getState(channel.getId()))
              .putObject("statistics").put("RECEIVED", MessageController.getInstance()
                  .getMessages(new MessageFilter(), channel.getId(), false, 0, Integer.MAX_VALUE).size());
      } else if (method.equals("GET") && path.equals("/api/channels/idsAndNames")) {
        ArrayNode entries = reply.putObject("map").putArray("entry");
        for (Channel channel : channels.getDeployedChannels())
          entries.addObject().putArray("string").add(channel.getId()).add(channel.getName());
      } else if (method.equals("POST") && action.matches()
          && channels.getDeployedChannelById(action.group(1)) != null) {
        // Actions only change the recorded state string; no connector starts, stops or pauses as
        // on the real server.
        channels.setState(action.group(1), action.group(2).equals("stop") ? "STOPPED"
            : action.group(2).equals("pause") ? "PAUSED" : "STARTED");
        status = 204;
      } else status = 404;
      byte[] body = reply.toString().getBytes("UTF-8");
      exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
      if (status == 200) exchange.getResponseBody().write(body);
    }
  }

  private static boolean authorized(String header) throws IOException {
    // Only Basic credentials are checked here; the real API also accepts a session cookie from its
    // login call.
    if (header == null || !header.startsWith("Basic ")) return false;
    String[] user = new String(Base64.getDecoder().decode(header.substring(6)), "UTF-8").split(":", 2);
    return user.length == 2 && UserController.getInstance().authorize(user[0], user[1]);
  }
}

// A session of the container server's client, run from the repo root:
//   jshell --class-path "$CP" examples/docker/client.jsh
// with the manager on 127.0.0.1:9001 and its buddy on 127.0.0.2:9001 running (README).
import com.quatafen.docker.client.Client;
import com.quatafen.docker.utils.ImFileInfo;

String ip = "127.0.0.1";
int port = 9001;

System.out.println("login alice/wrong: " + Client.login(ip, port, "alice", "wrong") + " " + Client.getLastError());
int session = Client.login(ip, port, "alice", "alice123");
System.out.println("login alice: " + session + (session < 0 ? " " + Client.getLastError() : ""));
System.out.println("login alice again: " + Client.login(ip, port, "alice", "alice123") + " " + Client.getLastError());
session = Client.relogin(ip, port, "alice", "alice123");
System.out.println("relogin alice: " + session + (session < 0 ? " " + Client.getLastError() : ""));
System.out.println("send calc.dfx: " + Client.sendFile(ip, port, "alice", "examples/docker/files/calc.dfx"));
System.out.println("send orders.txt: " + Client.sendFile(ip, port, "alice", "examples/docker/files/orders.txt"));

Client files = new Client(ip, port);
System.out.println("file login alice: " + files.loginUpload("alice", "alice123"));
System.out.println("home: " + files.listFiles("").getFileNames());
System.out.println("demo: " + files.listFiles("demo").getFileNames());
System.out.println("upload to work: " + files.upload("work", new String[] { "examples/docker/files/orders.txt" }));
System.out.println("work: " + files.listFiles("work").getFileNames());
new java.io.File("/tmp/docker-download").mkdirs();
System.out.println("download data/orders.txt: " + files.download("data", new String[] { "orders.txt" }, "/tmp/docker-download"));
System.out.println(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/tmp/docker-download/orders.txt"))));
files.keepAlive();
System.out.println("list ..: " + files.listFiles("..") + " " + files.getError());
System.out.println("delete work/orders.txt: " + files.delete("work", new String[] { "orders.txt" }));
System.out.println("work: " + files.listFiles("work").getFileNames());
files.close();

System.out.println("logout: " + Client.logout(ip, port, session));
/exit

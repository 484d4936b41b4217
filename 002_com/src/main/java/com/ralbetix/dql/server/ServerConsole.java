/*
 * Command-line entry point for the server. main parses one option and then either prints help,
 * sends a stop request to a running server over its socket, runs the server in this process
 * without a window, or opens the graphical console, optionally starting the server at once.
 */
package com.ralbetix.dql.server;

import com.quatafen.app.common.Section;
import com.quatafen.server.odbc.DataTypes;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ServerConsole {
    public static void setDefaultLNF(){
        com.quatafen.ide.spl.ServerConsole.setDefaultLNF();
    }
    
    /**
     * Opens the console window; with start set to true it calls preventExit before startServer.
     */
    public static void startServer(boolean start) throws Exception{
        com.ralbetix.dql.server.ServerConsole.setDefaultLNF();
        DqlServerConsole dsc = new DqlServerConsole();
        dsc.setVisible(true);
        if(start){
            dsc.preventExit();
            dsc.startServer();
        }
    }
    
    public static void stopServer(boolean forceQuit) {
        try {
            // Setting forShutdown first keeps getInstance from loading services, so only host and
            // port are read from server.xml to reach the running server.
            Server.setForShutdown();
            Server server = Server.getInstance();
            String host = server.getHost();
            int port = server.getPort();
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 1000);
            OutputStream os = s.getOutputStream();
            // Sends a single int command: -100 for a forced quit, -1 for a normal stop. Connection
            // failures, including the one-second connect timeout, are swallowed silently.
            if (forceQuit) {
                DataTypes.writeInt(os, -100);
            } else {
                DataTypes.writeInt(os, -1);
            }
            os.close();
        } catch (Exception e) {
        }
    }
    
    public static void main(String[] args) {
        String usage = "该类根据选项来启动或停止DQL服务，格式为 ServerConsole.sh -[options]\r\n"+
                "不带任何选项时，表示启动服务控制台程序[图形窗口控制台]。\r\n"+
                "选项：\r\n\r\n"+
                "-d\t启动非图形控制台服务。\r\n"+
                "-s\t启动图形控制台且同时启动服务器。\r\n"+
                "-x\t停止当前服务器。\r\n"+
                "-?\t或者错误选项时，打印当前帮助信息。\r\n\r\n";
        if (args.length == 1) {
            String arg = args[0].trim();
            // A single argument that contains spaces is split into words, unless its second
            // character is ':', which keeps an argument such as a drive-letter path whole.
            if (arg.trim().indexOf(" ") > 0 && arg.charAt(1) != ':') {
                Section st = new Section(arg, ' ');
                args = st.toStringArray();
            }
        }
        boolean isD = false, isX = false, isS = false;
        boolean printHelp = false;
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                // Options are matched without regard to case, and the first of -d, -x or -s ends
                // the scan. An unknown word before it still sets printHelp, and help wins because
                // it exits first.
                String arg = args[i].toLowerCase();
                if (arg.equalsIgnoreCase("com.ralbetix.dql.server.ServerConsole")) {
                    continue;
                }
                if (arg.equals("-d")) { // 非图形
                    isD = true;
                    break;
                } else if (arg.equals("-x")) {
                    isX = true;
                    break;
                } else if (arg.equals("-s")) {
                    isS = true;
                    break;
                } else {
                    printHelp = true;
                }
            }
        }
        if(printHelp){
            System.err.println(usage);
            System.err.println("Press enter to exit.");
            try {
                System.in.read();
            } catch (Exception x) {
            }
            System.exit(0);
        }
        // -x always requests a normal stop, never a forced one.
        if (isX) {
            stopServer(false);
            System.exit(0);
        }
        try {
            if (isD) { // 非图形控制台
                Server server = Server.getInstance();
                server.run();
            } else {// 图形控制台
                // With no options the console opens without starting the server. main returns
                // here, so the window keeps the JVM alive instead of reaching System.exit.
                startServer(isS);
                return;
            }
        } catch (Exception x) {
            x.printStackTrace();
            System.err.println("Press enter to exit.");
            try {
                System.in.read();
            } catch (Exception ex) {
            }
        }
        System.exit(0);
    }
}

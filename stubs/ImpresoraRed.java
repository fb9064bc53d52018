// Stand-in for a network receipt printer (ESC/POS over TCP): it listens on a loopback address and
// port, keeps every byte it receives, and answers the paper status request DLE EOT 4 from its own
// state. Alone: java stubs/ImpresoraRed.java [port] [sin-papel]  (prints what it receives)
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ImpresoraRed implements Closeable {
    private final ServerSocket servidor = new ServerSocket();
    private final ByteArrayOutputStream recibido = new ByteArrayOutputStream();
    private volatile boolean sinPapel;

    /** Listens on ip:puerto (puerto 0: any free port). */
    public ImpresoraRed(String ip, int puerto) throws IOException {
        servidor.bind(new InetSocketAddress(ip, puerto));
        Thread hilo = new Thread(this::atender, "impresora-red");
        hilo.setDaemon(true);
        hilo.start();
    }

    public int puerto() {
        return servidor.getLocalPort();
    }

    public void setSinPapel(boolean sinPapel) {
        this.sinPapel = sinPapel;
    }

    /** Every byte received so far, in order. */
    public byte[] recibido() {
        synchronized (recibido) {
            return recibido.toByteArray();
        }
    }

    private void atender() {
        while (!servidor.isClosed()) {
            try (Socket cliente = servidor.accept()) {
                InputStream entrada = cliente.getInputStream();
                int previo2 = -1, previo = -1, b;
                while ((b = entrada.read()) >= 0) {
                    synchronized (recibido) {
                        recibido.write(b);
                    }
                    // Only DLE EOT 4 is answered here, while an ESC/POS printer also answers DLE
                    // EOT 1 to 3 with its other status bytes; this stub also never reports paper
                    // near end.
                    if (previo2 == 0x10 && previo == 0x04 && b == 0x04) {
                        // Paper sensor status: bits 1 and 4 always set, 0x60 when the paper is out.
                        cliente.getOutputStream().write(sinPapel ? 0x72 : 0x12);
                        cliente.getOutputStream().flush();
                    }
                    previo2 = previo;
                    previo = b;
                }
            } catch (IOException e) {
                // the client went away, or the printer was closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        servidor.close();
    }

    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        ImpresoraRed impresora = new ImpresoraRed("127.0.0.1", puerto);
        impresora.setSinPapel(args.length > 1 && args[1].equals("sin-papel"));
        System.out.println("Impresora de red en 127.0.0.1:" + impresora.puerto());
        int mostrado = 0;
        while (true) {
            Thread.sleep(500);
            byte[] todo = impresora.recibido();
            if (todo.length > mostrado) {
                System.out.print(new String(todo, mostrado, todo.length - mostrado, StandardCharsets.ISO_8859_1));
                System.out.flush();
                mostrado = todo.length;
            }
        }
    }
}

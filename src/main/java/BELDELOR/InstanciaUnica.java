package BELDELOR;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Controla que BELDELOR pueda ejecutarse una sola vez para el usuario actual.
 *
 * <p>El candado se mantiene tomado mientras la aplicacion este abierta y se
 * libera al finalizar la maquina virtual.</p>
 */
public final class InstanciaUnica {

    private static FileLock lock;
    private static FileChannel channel;

    private InstanciaUnica() {
    }

    /**
     * Returns true only when this process took the lock. Returns false if another process holds
     * it, or on any error, including a second call from the same JVM, which makes tryLock throw.
     */
    public static boolean iniciar() {
        try {
            File carpeta = new File(System.getProperty("user.home"), "BELDELOR");
            if (!carpeta.exists()) {
                carpeta.mkdirs();
            }
            File archivo = new File(carpeta, "beldelor.lock");
            // The channel and lock stay in static fields so the lock is held until the JVM exits.
            channel = new RandomAccessFile(archivo, "rw").getChannel();
            lock = channel.tryLock();
            if (lock == null) {
                return false;
            }
            // The hook is registered only after a successful lock. It releases the lock before
            // closing its channel.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    if (lock != null && lock.isValid()) {
                        lock.release();
                    }
                } catch (Exception ignorar) {
                }
                try {
                    if (channel != null && channel.isOpen()) {
                        channel.close();
                    }
                } catch (Exception ignorar) {
                }
            }));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}

/*
 * Turns still images into an H.264 MP4 by running an external FFmpeg process and streaming raw
 * bgr24 pixels into its standard input. The constructor finds the executable, probes it for an
 * H.264 encoder, builds the command and starts the process. escribirFotograma converts each image
 * to packed BGR bytes and writes them once per repetition. close ends the input so FFmpeg can
 * finish the file, then checks the exit code and the output. A daemon thread drains stderr into a
 * capped buffer that error messages read under a lock. Calls go construct, write frames, close;
 * any write after close fails.
 */
package Servicios;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Codificador MP4/H.264 para imágenes fijas.
 *
 *   frames BufferedImage -> buffer bgr24 -> ffmpeg stdin -> H.264 -> MP4
 *
 * En Windows se prioriza h264_mf; si no está disponible, se usa libx264 con
 * -tune stillimage.
 */
public final class CodificadorVideoMP4 implements AutoCloseable {
    /**
     * Each probe of a candidate executable or of its encoder list is cut off after this many
     * milliseconds.
     */
    private static final long TIMEOUT_DETECCION_MS = 6000L;
    /**
     * Bounds how long close waits for FFmpeg to finish the MP4 after its input ends; past it the
     * process is killed.
     */
    private static final long TIMEOUT_CIERRE_MS = 60000L;

    /**
     * Each profile carries two settings, one per encoder. For libx264 a lower CRF means higher
     * quality and larger files, so MAXIMA uses 15. For h264_mf the quality value runs the other
     * way, so higher is better and MAXIMA uses 97.
     */
    public enum PerfilCalidad {
        EQUILIBRADA(23, 78),
        ALTA(18, 90),
        MAXIMA(15, 97);

        private final int crfX264;
        private final int calidadMediaFoundation;

        PerfilCalidad(int crfX264, int calidadMediaFoundation) {
            this.crfX264 = crfX264;
            this.calidadMediaFoundation = calidadMediaFoundation;
        }

        public int getCrfX264() { return crfX264; }
        public int getCalidadMediaFoundation() { return calidadMediaFoundation; }
    }

    private final File archivoSalida;
    private final int ancho;
    private final int alto;
    private final int fps;
    private final PerfilCalidad calidad;
    private final String ejecutableFfmpeg;
    private final String encoderH264;

    /**
     * The running encoder and its stdin pipe live for the whole object. salidaError is filled by
     * the stderr thread and read by the caller thread, so both sides synchronize on it.
     */
    private final Process proceso;
    private final OutputStream entradaFfmpeg;
    private final Thread hiloError;
    private final StringBuilder salidaError;

    /**
     * Counts frames actually written to the pipe, with each repetition counted separately.
     */
    private int totalFrames;
    private boolean cerrado;

    /**
     * Fails fast before starting any process: bad arguments throw IllegalArgumentException, and a
     * missing FFmpeg or H.264 encoder throws IOException. A null quality falls back to ALTA.
     */
    public CodificadorVideoMP4(File archivoSalida, int ancho, int alto, int fps,
                               PerfilCalidad calidad) throws IOException {
        if (archivoSalida == null) throw new IllegalArgumentException("El archivo de salida no puede ser nulo.");
        if (ancho <= 0 || alto <= 0 || fps <= 0) throw new IllegalArgumentException("Dimensiones/FPS inválidos para MP4.");
        // 4:2:0 chroma halves both dimensions, so odd sizes are rejected up front. For example,
        // 1920x1080 passes and 1921x1080 throws.
        if ((ancho & 1) != 0 || (alto & 1) != 0) {
            throw new IllegalArgumentException("H.264 requiere dimensiones pares. Recibido: " + ancho + "x" + alto);
        }
        this.archivoSalida = archivoSalida;
        this.ancho = ancho;
        this.alto = alto;
        this.fps = fps;
        this.calidad = calidad == null ? PerfilCalidad.ALTA : calidad;
        this.totalFrames = 0;
        this.cerrado = false;
        this.salidaError = new StringBuilder();

        this.ejecutableFfmpeg = localizarEjecutableFfmpeg();
        if (ejecutableFfmpeg == null) {
            throw new IOException(mensajeFfmpegNoDisponible());
        }
        this.encoderH264 = detectarEncoderH264(ejecutableFfmpeg);
        if (encoderH264 == null) {
            throw new IOException("FFmpeg fue encontrado, pero no posee un codificador H.264 compatible.\n"
                    + "Se requiere h264_mf (recomendado en Windows) o libx264.");
        }

        File padre = archivoSalida.getAbsoluteFile().getParentFile();
        if (padre != null && !padre.exists()) Files.createDirectories(padre.toPath());
        // Removes any earlier file so the length check in close can only see output from this run.
        Files.deleteIfExists(archivoSalida.toPath());

        List<String> comando = construirComando();
        ProcessBuilder pb = new ProcessBuilder(comando);
        pb.redirectInput(ProcessBuilder.Redirect.PIPE);
        // Stdout is discarded. Stderr is piped and drained by a separate thread so a full pipe
        // buffer cannot stall FFmpeg.
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(ProcessBuilder.Redirect.PIPE);
        this.proceso = pb.start();
        this.entradaFfmpeg = proceso.getOutputStream();
        this.hiloError = iniciarLecturaError(proceso);

        // The short pause lets FFmpeg reject bad options or an unwritable path right away. Such a
        // failure is then reported here with its stderr text. Later failures surface in
        // escribirFotograma or close.
        try {
            Thread.sleep(120L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (!proceso.isAlive()) {
            int codigo = proceso.exitValue();
            esperarHiloError();
            throw new IOException("FFmpeg no pudo iniciar la codificación MP4 (código " + codigo + ").\n"
                    + obtenerDetalleError());
        }
    }

    public void escribirFotograma(BufferedImage imagen) throws IOException {
        escribirFotograma(imagen, 1);
    }

    /**
     * Values below 1 are treated as 1. The same byte array is written once per repetition, so at
     * 30 fps, 90 repetitions give three seconds of one image. Each frame is ancho*alto*3 bytes;
     * 1280x720 gives 2,764,800 bytes.
     */
    public void escribirFotograma(BufferedImage imagen, int repeticiones) throws IOException {
        asegurarAbierto();
        if (imagen == null) throw new IllegalArgumentException("El fotograma no puede ser nulo.");
        if (imagen.getWidth() != ancho || imagen.getHeight() != alto) {
            throw new IllegalArgumentException("El fotograma debe medir " + ancho + "x" + alto
                    + " y mide " + imagen.getWidth() + "x" + imagen.getHeight() + ".");
        }
        int veces = Math.max(1, repeticiones);
        byte[] datos = obtenerBgr24(imagen);
        try {
            for (int i = 0; i < veces; i++) {
                entradaFfmpeg.write(datos);
                totalFrames++;
            }
        } catch (IOException ex) {
            throw new IOException("FFmpeg dejó de recibir fotogramas. " + obtenerDetalleError(), ex);
        }
    }

    public int getTotalFrames() { return totalFrames; }
    public int getFps() { return fps; }
    public String getEncoderH264() { return encoderH264; }
    public String getEjecutableFfmpeg() { return ejecutableFfmpeg; }

    /**
     * Closing twice is a no-op. Closing stdin sends end of input, which is what makes FFmpeg
     * finalize the MP4. A flush or close error is kept but reported only after the exit code, so
     * FFmpeg's own error takes precedence.
     */
    @Override
    public void close() throws IOException {
        if (cerrado) return;
        cerrado = true;
        IOException fallo = null;
        try {
            entradaFfmpeg.flush();
        } catch (IOException ex) {
            fallo = ex;
        }
        try {
            entradaFfmpeg.close();
        } catch (IOException ex) {
            if (fallo == null) fallo = ex;
        }

        boolean termino;
        try {
            termino = proceso.waitFor(TIMEOUT_CIERRE_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            proceso.destroyForcibly();
            throw new IOException("Se interrumpió el cierre del MP4.", ex);
        }
        if (!termino) {
            proceso.destroyForcibly();
            esperarHiloError();
            throw new IOException("FFmpeg no finalizó el MP4 dentro del tiempo esperado.\n"
                    + obtenerDetalleError());
        }
        esperarHiloError();
        int codigo = proceso.exitValue();
        if (codigo != 0) {
            throw new IOException("FFmpeg finalizó con código " + codigo + ".\n" + obtenerDetalleError());
        }
        if (fallo != null) throw fallo;
        // A zero exit code alone is not trusted; the file must also exist and be non-empty.
        if (!archivoSalida.isFile() || archivoSalida.length() <= 0L) {
            throw new IOException("FFmpeg terminó sin generar un MP4 válido.");
        }
    }

    /**
     * Search order is the system property, the environment variable, the two folders under the
     * user's home BELDELOR/Soporte, then the working directory and its ffmpeg and ffmpeg/bin
     * subfolders. Last comes the bare name resolved through PATH. The first candidate that reports
     * "ffmpeg version" wins, and each probe can take up to 6 s.
     */
    public static String localizarEjecutableFfmpeg() {
        // Explicit settings are tried before fixed locations, so a configured path wins even when
        // another copy exists.
        List<String> candidatos = new ArrayList<>();
        String propiedad = safe(System.getProperty("beldelor.ffmpeg"));
        if (!propiedad.isEmpty()) candidatos.add(propiedad);
        String entorno = safe(System.getenv("BELDELOR_FFMPEG"));
        if (!entorno.isEmpty()) candidatos.add(entorno);

        String home = System.getProperty("user.home", "");
        if (!home.isBlank()) {
            candidatos.add(new File(home + File.separator + "BELDELOR" + File.separator + "Soporte"
                    + File.separator + "ffmpeg" + File.separator + nombreEjecutableSistema()).getAbsolutePath());
            candidatos.add(new File(home + File.separator + "BELDELOR" + File.separator + "Soporte"
                    + File.separator + nombreEjecutableSistema()).getAbsolutePath());
        }
        String userDir = System.getProperty("user.dir", "");
        if (!userDir.isBlank()) {
            candidatos.add(new File(userDir, nombreEjecutableSistema()).getAbsolutePath());
            candidatos.add(new File(new File(userDir, "ffmpeg"), nombreEjecutableSistema()).getAbsolutePath());
            candidatos.add(new File(new File(new File(userDir, "ffmpeg"), "bin"), nombreEjecutableSistema()).getAbsolutePath());
        }
        for (String candidato : candidatos) {
            if (esEjecutableFfmpeg(candidato)) return candidato;
        }
        // A bare name has no separator, so esEjecutableFfmpeg skips its file check and the process
        // start resolves it through PATH.
        String comando = esWindows() ? "ffmpeg.exe" : "ffmpeg";
        if (esEjecutableFfmpeg(comando)) return comando;
        return null;
    }

    /**
     * Runs the full search on every call, so it can spawn several probe processes and take
     * seconds.
     */
    public static boolean estaDisponible() {
        return localizarEjecutableFfmpeg() != null;
    }

    public static String mensajeFfmpegNoDisponible() {
        String home = System.getProperty("user.home", "");
        File esperado = new File(home + File.separator + "BELDELOR" + File.separator + "Soporte"
                + File.separator + "ffmpeg" + File.separator + nombreEjecutableSistema());
        return "No se encontró FFmpeg para generar MP4/H.264.\n\n"
                + "Ubicación recomendada:\n" + esperado.getAbsolutePath() + "\n\n"
                + "También puede agregarse FFmpeg al PATH o definir -Dsimacel.ffmpeg=<ruta>.";
    }

    /**
     * Options before -i describe the raw input: bgr24 pixels of the fixed size and frame rate,
     * read from pipe:0. -an stops any audio track. h264_mf gets nv12 input, quality-based rate
     * control and software encoding. libx264 gets yuv420p, a CRF and the still-image tune.
     * +faststart moves the index to the front of the file so playback can start before the whole
     * file loads.
     */
    private List<String> construirComando() {
        List<String> cmd = new ArrayList<>();
        cmd.add(ejecutableFfmpeg);
        cmd.add("-hide_banner");
        cmd.add("-loglevel"); cmd.add("error");
        cmd.add("-y");
        cmd.add("-f"); cmd.add("rawvideo");
        cmd.add("-pix_fmt"); cmd.add("bgr24");
        cmd.add("-video_size"); cmd.add(ancho + "x" + alto);
        cmd.add("-framerate"); cmd.add(Integer.toString(fps));
        cmd.add("-i"); cmd.add("pipe:0");
        cmd.add("-an");

        if ("h264_mf".equals(encoderH264)) {
            cmd.add("-vf"); cmd.add("format=nv12");
            cmd.add("-c:v"); cmd.add("h264_mf");
            cmd.add("-rate_control"); cmd.add("quality");
            cmd.add("-quality"); cmd.add(Integer.toString(calidad.getCalidadMediaFoundation()));
            cmd.add("-scenario"); cmd.add("archive");
            cmd.add("-hw_encoding"); cmd.add("0");
        } else {
            cmd.add("-vf"); cmd.add("format=yuv420p");
            cmd.add("-c:v"); cmd.add("libx264");
            cmd.add("-preset"); cmd.add("medium");
            cmd.add("-crf"); cmd.add(Integer.toString(calidad.getCrfX264()));
            cmd.add("-tune"); cmd.add("stillimage");
        }
        cmd.add("-movflags"); cmd.add("+faststart");
        cmd.add("-tag:v"); cmd.add("avc1");
        cmd.add("-f"); cmd.add("mp4");
        cmd.add(archivoSalida.getAbsolutePath());
        return cmd;
    }

    /**
     * Matches encoder names anywhere in the -encoders listing. On Windows h264_mf wins if present;
     * elsewhere libx264 is preferred and h264_mf is the fallback. A failed run yields empty text,
     * so the result is null.
     */
    private static String detectarEncoderH264(String ffmpeg) {
        String salida = ejecutarYCapturar(List.of(ffmpeg, "-hide_banner", "-encoders"), TIMEOUT_DETECCION_MS);
        String s = salida.toLowerCase(Locale.ROOT);
        if (esWindows() && s.contains("h264_mf")) return "h264_mf";
        if (s.contains("libx264")) return "libx264";
        if (s.contains("h264_mf")) return "h264_mf";
        return null;
    }

    /**
     * A path-like candidate that is not an existing file is rejected without starting a process.
     */
    private static boolean esEjecutableFfmpeg(String candidato) {
        if (candidato == null || candidato.isBlank()) return false;
        File f = new File(candidato);
        if ((candidato.contains(File.separator) || f.isAbsolute()) && !f.isFile()) return false;
        String salida = ejecutarYCapturar(List.of(candidato, "-hide_banner", "-version"), TIMEOUT_DETECCION_MS);
        return salida.toLowerCase(Locale.ROOT).contains("ffmpeg version");
    }

    /**
     * Stderr is merged into stdout and polled every 20 ms until the deadline, which is never under
     * 500 ms. Once the process exits, the rest of the output is read. A process still alive at the
     * deadline is killed. Any exception yields an empty string, which callers treat as no match.
     */
    private static String ejecutarYCapturar(List<String> comando, long timeoutMs) {
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(comando);
            pb.redirectErrorStream(true);
            p = pb.start();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                long limite = System.currentTimeMillis() + Math.max(500L, timeoutMs);
                while (System.currentTimeMillis() < limite) {
                    while (br.ready()) {
                        String linea = br.readLine();
                        if (linea == null) break;
                        sb.append(linea).append('\n');
                    }
                    if (!p.isAlive()) {
                        // El proceso terminó: se vacía el resto de la salida
                        String linea;
                        while ((linea = br.readLine()) != null) sb.append(linea).append('\n');
                        break;
                    }
                    Thread.sleep(20L);
                }
            }
            if (p.isAlive()) p.destroyForcibly();
            return sb.toString();
        } catch (Exception ex) {
            if (p != null && p.isAlive()) p.destroyForcibly();
            return "";
        }
    }

    /**
     * Marked daemon so it never keeps the JVM alive. Appending stops once 16000 characters are
     * held, which bounds memory for chatty failures.
     */
    private Thread iniciarLecturaError(Process p) {
        Thread t = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
                String linea;
                while ((linea = br.readLine()) != null) {
                    synchronized (salidaError) {
                        if (salidaError.length() < 16000) salidaError.append(linea).append('\n');
                    }
                }
            } catch (IOException ignored) {
            }
        }, "BELDELOR-FFmpeg-Stderr");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Gives the reader up to 1.5 s to collect the last stderr lines before an error message is
     * built from them.
     */
    private void esperarHiloError() {
        if (hiloError == null) return;
        try {
            hiloError.join(1500L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private String obtenerDetalleError() {
        synchronized (salidaError) {
            String s = salidaError.toString().trim();
            return s.isEmpty() ? "Sin detalle adicional de FFmpeg." : s;
        }
    }

    /**
     * A TYPE_3BYTE_BGR image hands back its own backing array with no copy. Any other type is
     * drawn onto a new BGR image of the same size. That image starts black, so transparent pixels
     * come out black.
     */
    private byte[] obtenerBgr24(BufferedImage origen) {
        BufferedImage bgr;
        if (origen.getType() == BufferedImage.TYPE_3BYTE_BGR) {
            bgr = origen;
        } else {
            bgr = new BufferedImage(ancho, alto, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = bgr.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(origen, 0, 0, ancho, alto, null);
            } finally {
                g.dispose();
            }
        }
        return ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
    }

    /**
     * Called before every write, so a closed encoder or an FFmpeg process that has exited is
     * reported before any bytes are sent.
     */
    private void asegurarAbierto() throws IOException {
        if (cerrado) throw new IOException("El codificador MP4 ya está cerrado.");
        if (!proceso.isAlive()) {
            esperarHiloError();
            throw new IOException("FFmpeg finalizó antes de tiempo.\n" + obtenerDetalleError());
        }
    }

    private static boolean esWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static String nombreEjecutableSistema() {
        return esWindows() ? "ffmpeg.exe" : "ffmpeg";
    }

    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}

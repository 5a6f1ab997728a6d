/*
 * Writes an AVI file whose video track holds JPEG frames, using a RandomAccessFile. The
 * constructor truncates the target and writes every header, leaving zero placeholders for sizes
 * and counts that are only known later and remembering their file positions. Each
 * escribirFotograma call scales the image to the fixed size, encodes it once and appends it as one
 * or more 00dc chunks, recording an index entry for each. close appends the idx1 index, seeks back
 * to patch the placeholders through parchearIntLE and syncs, after which further writes throw
 * IOException.
 */
package Servicios;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Escritor propio de video AVI 1.0 sin dependencias externas.
 *
 * <p>Genera un flujo RIFF con AVIF_HASINDEX, una pista de video MJPG y chunks 00dc
 * con cada fotograma comprimido en JPEG, seguido de un índice idx1.</p>
 *
 * <p>El índice AVI 1.0 usa desplazamientos de 32 bits; si el archivo supera ese rango
 * la escritura del fotograma falla con IOException.</p>
 */
public final class EscritorAviMjpeg implements AutoCloseable {

    /**
     * AVIF_HASINDEX goes into the avih flags to announce the idx1 index; AVIIF_KEYFRAME marks
     * every index entry as a keyframe, since each JPEG frame decodes on its own.
     */
    private static final int AVIF_HASINDEX = 0x00000010;
    private static final int AVIIF_KEYFRAME = 0x00000010;

    private final RandomAccessFile archivo;
    private final int ancho;
    private final int alto;
    private final int fps;
    private final float calidadJpeg;
    /**
     * One entry per written chunk, repetitions included, held in memory until close writes them
     * all to idx1.
     */
    private final List<EntradaIndice> indice = new ArrayList<>();

    /**
     * File positions of 32-bit fields written as zero by escribirCabeceraInicial and overwritten
     * in finalizarEstructura once the final values are known.
     */
    private long posTamRiff;
    private long posTamHdrl;
    private long posTotalFramesAvih;
    private long posMaxBytesPerSecAvih;
    private long posBufferAvih;
    private long posLengthStrh;
    private long posBufferStrh;
    private long posTamMovi;
    /**
     * Position just after the "movi" fourCC; index offsets and the movi size are measured from
     * four bytes before it.
     */
    private long inicioMoviDatos;
    /**
     * totalFrames counts chunks including repeats; mayorFrame is the largest JPEG payload in
     * bytes, used as suggested buffer size and for the data rate.
     */
    private int totalFrames;
    private int mayorFrame;
    private boolean cerrado;

    public EscritorAviMjpeg(File destino, int ancho, int alto, int fps, float calidadJpeg)
            throws IOException {
        if (destino == null) {
            throw new IllegalArgumentException("El archivo destino no puede ser nulo.");
        }
        if (ancho <= 0 || alto <= 0) {
            throw new IllegalArgumentException("Las dimensiones del video deben ser positivas.");
        }
        if (fps <= 0) {
            throw new IllegalArgumentException("Los FPS deben ser mayores que cero.");
        }

        this.ancho = ancho;
        this.alto = alto;
        this.fps = fps;
        // Quality is clamped to the range 0.25 to 1.0, so 0.1 becomes 0.25 and 1.5 becomes 1.0.
        this.calidadJpeg = Math.max(0.25f, Math.min(1.0f, calidadJpeg));

        File carpeta = destino.getParentFile();
        if (carpeta != null && !carpeta.exists()) {
            // The mkdirs result is not checked; if the folder cannot be created, opening the file
            // below throws instead.
            carpeta.mkdirs();
        }

        this.archivo = new RandomAccessFile(destino, "rw");
        // Mode "rw" keeps existing bytes, so truncation is needed or an older, longer file would
        // leave stale data past the patched RIFF size.
        this.archivo.setLength(0L);
        escribirCabeceraInicial();
    }

    public int getAncho() {
        return ancho;
    }

    public int getAlto() {
        return alto;
    }

    public int getFps() {
        return fps;
    }

    public int getTotalFrames() {
        return totalFrames;
    }

    public synchronized void escribirFotograma(BufferedImage imagen, int repeticiones)
            throws IOException {
        // The closed check comes before the null check, so even a null image throws once the file
        // is finalized.
        asegurarAbierto();
        if (imagen == null) {
            return;
        }

        // Counts below 1 become 1; the JPEG is encoded once and the same bytes are written veces
        // times, so at 25 fps a still repeated 3 times lasts 120 ms for the cost of one encode.
        int veces = Math.max(1, repeticiones);
        BufferedImage normalizada = normalizarImagen(imagen);
        byte[] jpeg = codificarJpeg(normalizada);
        for (int i = 0; i < veces; i++) {
            escribirChunkJpeg(jpeg);
        }
    }

    /**
     * Repeated calls do nothing; the file handle is closed even when finalizing fails, the
     * instance is marked closed either way, and the first error is the one rethrown.
     */
    @Override
    public synchronized void close() throws IOException {
        if (cerrado) {
            return;
        }
        IOException error = null;
        try {
            finalizarEstructura();
        } catch (IOException ex) {
            error = ex;
        }
        try {
            archivo.close();
        } catch (IOException ex) {
            if (error == null) {
                error = ex;
            }
        }
        cerrado = true;
        if (error != null) {
            throw error;
        }
    }

    /**
     * Lays out RIFF "AVI " holding LIST hdrl (avih plus LIST strl with strh and strf) followed by
     * LIST movi; strl and hdrl sizes are known here and patched at once, while RIFF, movi and the
     * counts wait for close.
     */
    private void escribirCabeceraInicial() throws IOException {
        escribirFourCC("RIFF");
        posTamRiff = archivo.getFilePointer();
        escribirIntLE(0);
        escribirFourCC("AVI ");

        long inicioHdrl = archivo.getFilePointer();
        escribirFourCC("LIST");
        posTamHdrl = archivo.getFilePointer();
        escribirIntLE(0);
        escribirFourCC("hdrl");

        escribirFourCC("avih");
        // 56 is the byte size of the fourteen 32-bit fields that follow.
        escribirIntLE(56);
        // Microseconds per frame: 25 fps gives 40000, 30 fps gives 33333 after rounding.
        escribirIntLE((int) Math.round(1000000.0 / fps));
        posMaxBytesPerSecAvih = archivo.getFilePointer();
        escribirIntLE(0); // Maximum data rate.
        escribirIntLE(0); // Align.
        escribirIntLE(AVIF_HASINDEX);
        posTotalFramesAvih = archivo.getFilePointer();
        escribirIntLE(0); // Se actualiza al cerrar.
        escribirIntLE(0); // Initial frames.
        escribirIntLE(1); // dwStreams: una sola pista.
        posBufferAvih = archivo.getFilePointer();
        escribirIntLE(0); // Se actualiza al cerrar.
        escribirIntLE(ancho);
        escribirIntLE(alto);
        escribirIntLE(0);
        escribirIntLE(0);
        escribirIntLE(0);
        escribirIntLE(0);

        long inicioStrl = archivo.getFilePointer();
        escribirFourCC("LIST");
        long posTamStrl = archivo.getFilePointer();
        escribirIntLE(0);
        escribirFourCC("strl");

        escribirFourCC("strh");
        // 56 bytes: eleven ints, two shorts and the four-short frame rectangle.
        escribirIntLE(56);
        escribirFourCC("vids");
        escribirFourCC("MJPG");
        escribirIntLE(0);      // Flags.
        escribirShortLE(0);    // Priority.
        escribirShortLE(0);    // Language.
        escribirIntLE(0);      // Initial frames.
        escribirIntLE(1);      // Scale.
        escribirIntLE(fps);    // Rate. Frame duration = scale / rate.
        escribirIntLE(0);      // Start.
        posLengthStrh = archivo.getFilePointer();
        escribirIntLE(0);      // Length en frames.
        posBufferStrh = archivo.getFilePointer();
        escribirIntLE(0);      // Suggested buffer size.
        escribirIntLE(-1);     // Quality.
        escribirIntLE(0);      // Sample size.
        // Rectángulo del fotograma.
        escribirShortLE(0);
        escribirShortLE(0);
        escribirShortLE(ancho);
        escribirShortLE(alto);

        escribirFourCC("strf");
        // Chunk size 40, then a 40-byte bitmap header whose compression code is MJPG.
        escribirIntLE(40);
        escribirIntLE(40);     // biSize.
        escribirIntLE(ancho);  // biWidth.
        escribirIntLE(alto);   // biHeight.
        escribirShortLE(1);    // biPlanes.
        escribirShortLE(24);   // biBitCount.
        escribirFourCC("MJPG"); // biCompression.
        // Image size as if uncompressed at 24 bits, e.g. 640x480 gives 921600.
        escribirIntLE(ancho * alto * 3);
        escribirIntLE(0);
        escribirIntLE(0);
        escribirIntLE(0);
        escribirIntLE(0);

        long finStrl = archivo.getFilePointer();
        // A LIST size excludes its own "LIST" tag and size field, hence minus 8 from the distance
        // measured from the tag.
        parchearIntLE(posTamStrl, (int) (finStrl - inicioStrl - 8L));

        long finHdrl = archivo.getFilePointer();
        parchearIntLE(posTamHdrl, (int) (finHdrl - inicioHdrl - 8L));

        archivo.getFilePointer();
        escribirFourCC("LIST");
        posTamMovi = archivo.getFilePointer();
        escribirIntLE(0);
        escribirFourCC("movi");
        inicioMoviDatos = archivo.getFilePointer();
    }

    private void escribirChunkJpeg(byte[] jpeg) throws IOException {
        long posChunk = archivo.getFilePointer();
        escribirFourCC("00dc");
        escribirIntLE(jpeg.length);
        archivo.write(jpeg);
        // Chunks must start on even offsets, so an odd payload gets one pad byte not counted in
        // its size; a 1001-byte JPEG occupies 8 + 1001 + 1 = 1010 bytes.
        if ((jpeg.length & 1) != 0) {
            archivo.write(0);
        }

        // Offsets are relative to the "movi" fourCC, so the first chunk, written at
        // inicioMoviDatos, gets offset 4.
        long baseIndice = inicioMoviDatos - 4L;
        long offsetLargo = posChunk - baseIndice;
        // The chunk is already written when this throws but gets no index entry and is not
        // counted; values up to 0xFFFFFFFF survive the int cast because escribirIntLE writes the
        // low 32 bits unchanged.
        if (offsetLargo < 0L || offsetLargo > 0xFFFFFFFFL) {
            throw new IOException("El archivo excede el rango admitido por el índice AVI 1.0.");
        }

        indice.add(new EntradaIndice((int) offsetLargo, jpeg.length));
        totalFrames++;
        mayorFrame = Math.max(mayorFrame, jpeg.length);
    }

    /**
     * Run once from close: idx1 is appended at the current end with 16 bytes per entry, then every
     * placeholder is patched.
     */
    private void finalizarEstructura() throws IOException {
        long inicioIdx1 = archivo.getFilePointer();
        // The movi size runs from the "movi" fourCC up to idx1; with no frames it is 4.
        parchearIntLE(posTamMovi, (int) (inicioIdx1 - (inicioMoviDatos - 4L)));

        escribirFourCC("idx1");
        escribirIntLE(indice.size() * 16);
        for (EntradaIndice entrada : indice) {
            escribirFourCC("00dc");
            escribirIntLE(AVIIF_KEYFRAME);
            escribirIntLE(entrada.offset);
            escribirIntLE(entrada.tamano);
        }

        long fin = archivo.getFilePointer();
        parchearIntLE(posTotalFramesAvih, totalFrames);
        // Estimated as the largest chunk plus its 8-byte header per frame; a 50000-byte frame at
        // 25 fps gives 1250200, capped at Integer.MAX_VALUE.
        long bytesPorSegundo = Math.max(1L, (long) (mayorFrame + 8) * fps);
        parchearIntLE(posMaxBytesPerSecAvih, (int) Math.min(Integer.MAX_VALUE, bytesPorSegundo));
        parchearIntLE(posLengthStrh, totalFrames);
        parchearIntLE(posBufferAvih, mayorFrame);
        parchearIntLE(posBufferStrh, mayorFrame);
        // The RIFF size excludes the 8 bytes of "RIFF" and the size field itself.
        parchearIntLE(posTamRiff, (int) (fin - 8L));
        // Forces the written bytes to storage before the handle is closed.
        archivo.getFD().sync();
    }

    /**
     * Returns the source itself only when size and TYPE_INT_RGB already match; otherwise it is
     * stretched to exactly ancho by alto, ignoring aspect ratio, onto an RGB image without alpha.
     */
    private BufferedImage normalizarImagen(BufferedImage origen) {
        if (origen.getWidth() == ancho
                && origen.getHeight() == alto
                && origen.getType() == BufferedImage.TYPE_INT_RGB) {
            return origen;
        }
        BufferedImage salida = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = salida.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(origen, 0, 0, ancho, alto, null);
        } finally {
            g.dispose();
        }
        return salida;
    }

    private byte[] codificarJpeg(BufferedImage imagen) throws IOException {
        // A fresh writer from the first registered JPEG writer is used per frame and disposed in
        // the finally block.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(baos)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Quality is only set when the writer supports explicit compression; otherwise its
            // defaults apply.
            if (param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(calidadJpeg);
            }
            writer.write(null, new IIOImage(imagen, null, null), param);
        } finally {
            writer.dispose();
        }
        // Read after the try block has closed the ImageOutputStream, so its buffered bytes have
        // reached baos.
        return baos.toByteArray();
    }

    private void asegurarAbierto() throws IOException {
        if (cerrado) {
            throw new IOException("El archivo AVI ya fue finalizado.");
        }
    }

    private void escribirFourCC(String valor) throws IOException {
        if (valor == null || valor.length() != 4) {
            throw new IllegalArgumentException("FourCC inválido: " + valor);
        }
        // Only the low 8 bits of each char are written, so only ASCII codes come out as written.
        archivo.writeByte(valor.charAt(0));
        archivo.writeByte(valor.charAt(1));
        archivo.writeByte(valor.charAt(2));
        archivo.writeByte(valor.charAt(3));
    }

    private void escribirShortLE(int valor) throws IOException {
        archivo.writeByte(valor & 0xFF);
        archivo.writeByte((valor >>> 8) & 0xFF);
    }

    /**
     * Little-endian: 0x12345678 is written as 78 56 34 12.
     */
    private void escribirIntLE(int valor) throws IOException {
        archivo.writeByte(valor & 0xFF);
        archivo.writeByte((valor >>> 8) & 0xFF);
        archivo.writeByte((valor >>> 16) & 0xFF);
        archivo.writeByte((valor >>> 24) & 0xFF);
    }

    /**
     * The file pointer is restored so that appending continues where it stopped.
     */
    private void parchearIntLE(long posicion, int valor) throws IOException {
        long actual = archivo.getFilePointer();
        archivo.seek(posicion);
        escribirIntLE(valor);
        archivo.seek(actual);
    }

    /**
     * offset holds an unsigned 32-bit value in an int; tamano is the payload size without padding.
     */
    private static final class EntradaIndice {
        private final int offset;
        private final int tamano;

        private EntradaIndice(int offset, int tamano) {
            this.offset = offset;
            this.tamano = tamano;
        }
    }
}

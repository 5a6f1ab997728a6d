/*
 * Loads and saves AjustesUsuario as indented JSON through one shared Jackson mapper. A custom
 * module in that mapper writes LocalDate, LocalDateTime and Instant as their toString text and
 * reads them back with each type's parse method. cargar and guardar resolve the path on each call
 * and are synchronized on the class, so a load never overlaps a save in the same process. A failed
 * load gives way to defaults, while a failed save surfaces as an exception.
 */
package Herramientas;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.Function;

/**
 * Lee y guarda los ajustes del usuario (AjustesUsuario) en ajustes.cms, un JSON dentro de la
 * carpeta de soporte del usuario (BELDELOR/Soporte en su carpeta personal). Fechas y horas se
 * guardan como texto ISO.
 */
public final class AjustesManager {

    private static final String NOMBRE_ARCHIVO = "ajustes.cms";

    /**
     * Each time type gets a serializer and a matching deserializer, so the text written is the
     * text its parse method reads back.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .registerModule(new SimpleModule("FechasISO")
                    .addSerializer(LocalDate.class, new Iso<>())
                    .addDeserializer(LocalDate.class, new DesdeIso<>(LocalDate::parse))
                    .addSerializer(LocalDateTime.class, new Iso<>())
                    .addDeserializer(LocalDateTime.class, new DesdeIso<>(LocalDateTime::parse))
                    .addSerializer(Instant.class, new Iso<>())
                    .addDeserializer(Instant.class, new DesdeIso<>(Instant::parse)));

    private AjustesManager() {}

    /** Ruta de ajustes.cms; se resuelve en cada uso desde la carpeta personal del usuario. */
    public static Path obtenerArchivo() {
        // user.home is read on every call, so a change to that property moves the file for later
        // loads and saves.
        return Path.of(System.getProperty("user.home"), "BELDELOR", "Soporte", NOMBRE_ARCHIVO);
    }

    public static boolean existeArchivo() {
        // False for a directory or a missing path, matching the check cargar makes before reading.
        return Files.isRegularFile(obtenerArchivo());
    }

    /**
     * Devuelve los ajustes guardados, o unos ajustes por defecto si el archivo no existe o no se
     * puede leer. Nunca devuelve null.
     */
    public static synchronized AjustesUsuario cargar() {
        Path archivo = obtenerArchivo();
        if (!Files.isRegularFile(archivo)) {
            return new AjustesUsuario();
        }
        try {
            AjustesUsuario aj = MAPPER.readValue(archivo.toFile(), AjustesUsuario.class);
            // A file holding the JSON literal null yields null from Jackson, which is replaced
            // with defaults so callers never receive null.
            return aj == null ? new AjustesUsuario() : aj;
        } catch (IOException ex) {
            System.err.println("[Ajustes] No se pudo leer " + archivo + ": " + ex.getMessage()
                    + " — se usan ajustes por defecto.");
            return new AjustesUsuario();
        }
    }

    /**
     * Escribe los ajustes completos. Se escribe un temporal junto al archivo y se reemplaza, así
     * un corte no deja ajustes.cms a medias. Un fallo de escritura lanza UncheckedIOException.
     */
    public static synchronized void guardar(AjustesUsuario ajustes) {
        if (ajustes == null) {
            throw new IllegalArgumentException("Ajustes nulos");
        }
        Path archivo = obtenerArchivo();
        try {
            // The folder must exist before createTempFile can place the temporary file inside it.
            Files.createDirectories(archivo.getParent());
            // The temporary file sits in the target folder so the move stays on one file system,
            // where an atomic rename is possible.
            Path temporal = Files.createTempFile(archivo.getParent(), NOMBRE_ARCHIVO, ".tmp");
            try {
                MAPPER.writeValue(temporal.toFile(), ajustes);
                try {
                    Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (java.nio.file.AtomicMoveNotSupportedException ex) {
                    // Where an atomic move is unsupported, the file is still replaced, just
                    // without the atomic guarantee.
                    Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temporary file is gone and this does nothing; after
                // a failure it removes the leftover.
                Files.deleteIfExists(temporal);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("No se pudieron guardar los ajustes en " + archivo, ex);
        }
    }

    private static final class Iso<T> extends JsonSerializer<T> {
        @Override
        public void serialize(T valor, JsonGenerator gen, SerializerProvider prov) throws IOException {
            // Writes toString output, which parse on the same java.time type accepts, so values
            // round-trip unchanged.
            gen.writeString(valor.toString());
        }
    }

    private static final class DesdeIso<T> extends JsonDeserializer<T> {
        private final Function<String, T> parser;

        DesdeIso(Function<String, T> parser) {
            this.parser = parser;
        }

        @Override
        public T deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
            String texto = p.getValueAsString();
            // A null or blank string reads as null instead of reaching the parser; other text is
            // trimmed before parsing.
            return (texto == null || texto.isBlank()) ? null : parser.apply(texto.trim());
        }
    }
}

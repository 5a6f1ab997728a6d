/*
 * Turns a pipe-separated text file into cell events, one per data row, collected in a
 * ResultadoImportacionEventos. importar checks the file, reads its lines with a charset fallback,
 * finds the first pipe line that reads like a header and maps each normalized header name to its
 * column index. Each later row is split on '|', and every field is looked up by header name with a
 * fixed column position as fallback, so a file whose header names are not recognized still imports
 * by column order. Rows that fail date normalization or lack required fields are skipped with a
 * message naming the file and line, while accepted rows get consecutive order numbers starting at
 * ordenInicial.
 */
package Mibelio;

import Herramientas.NormalizadorFechaHora;

import Modelo.EventoCelda;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Importador de archivos SMS separados por '|'.
 */
public class ImportadorSMS {

    /**
     * Failures are returned, not thrown: each exit path sets exitoso to false together with a
     * short summary message and a detailed error.
     */
    public ResultadoImportacionEventos importar(File fichero, String causa, String prestataria, int ordenInicial) {
        ResultadoImportacionEventos resultado = new ResultadoImportacionEventos();

        if (fichero == null) {
            resultado.setExitoso(false);
            resultado.setMensaje("El archivo SMS no es válido.");
            resultado.agregarError("El archivo recibido es nulo.");
            return resultado;
        }

        if (!fichero.exists()) {
            resultado.setExitoso(false);
            resultado.setMensaje("El archivo SMS no existe.");
            resultado.agregarError("No se encontró el archivo: " + fichero.getAbsolutePath());
            return resultado;
        }

        if (!fichero.isFile()) {
            resultado.setExitoso(false);
            resultado.setMensaje("La ruta seleccionada no corresponde a un archivo SMS.");
            resultado.agregarError("La ruta no es un archivo: " + fichero.getAbsolutePath());
            return resultado;
        }

        // Reading and every row sit inside this try, so an exception other than the per-row date
        // errors ends the whole import in the catch below, even when earlier rows already produced
        // events.
        try {
            List<String> lineas = leerLineas(fichero);

            if (lineas == null || lineas.isEmpty()) {
                resultado.setExitoso(false);
                resultado.setMensaje("El archivo SMS está vacío.");
                resultado.agregarError(fichero.getName() + ": archivo vacío.");
                return resultado;
            }

            // Lines before the header, such as titles or blank lines, are never treated as data,
            // because the loop below starts right after the header.
            int indiceHeader = buscarIndiceHeader(lineas);

            if (indiceHeader == -1) {
                resultado.setExitoso(false);
                resultado.setMensaje("No se pudo identificar el encabezado del archivo SMS.");
                resultado.agregarError(fichero.getName() + ": no se encontró una línea de encabezado separada por '|'.");
                return resultado;
            }

            String[] encabezados = dividirPipe(lineas.get(indiceHeader));
            Map<String, Integer> mapa = construirMapaEncabezados(encabezados);

            // ordenActual advances only when a row yields an event, so rejected rows leave no gap:
            // with ordenInicial 10 and the second of three rows rejected, the events get 10 and
            // 11.
            int ordenActual = ordenInicial;

            for (int i = indiceHeader + 1; i < lineas.size(); i++) {
                String linea = lineas.get(i);

                // Lines with no '|' are skipped silently, unlike the short rows below, which are
                // reported.
                if (linea == null || linea.trim().isEmpty() || !linea.contains("|")) {
                    continue;
                }

                String[] partes = dividirPipe(linea);

                // Five parts means at least four '|' separators; i + 1 is the one-based line
                // number in the file, the same number later used in per-row messages.
                if (partes.length < 5) {
                    resultado.agregarError(fichero.getName() + ": fila " + (i + 1) + " omitida por cantidad insuficiente de columnas.");
                    continue;
                }

                EventoCelda evento = construirEventoDesdePartes(
                        partes,
                        mapa,
                        fichero,
                        causa,
                        prestataria,
                        ordenActual,
                        i + 1,
                        resultado);

                // A null event means the row was rejected, and construirEventoDesdePartes has
                // already recorded why.
                if (evento != null) {
                    resultado.agregarEvento(evento);
                    ordenActual++;
                }
            }

            // Row errors already explain an empty result, so the generic error is added only when
            // none were recorded, for example when the header is the only pipe line.
            if (resultado.getCantidadEventos() == 0) {
                resultado.setExitoso(false);
                resultado.setMensaje("No se importaron registros SMS.");
                if (!resultado.tieneErrores()) {
                    resultado.agregarError(fichero.getName() + ": no se encontraron filas SMS válidas.");
                }
                return resultado;
            }

            resultado.setExitoso(true);
            resultado.setMensaje("Archivo SMS importado correctamente. Registros: " + resultado.getCantidadEventos());

        } catch (Exception ex) {
            // Events added before the failure stay in the result, but the whole import is flagged
            // unsuccessful.
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo importar el archivo SMS.");
            resultado.agregarError(ex.getMessage());
        }

        return resultado;
    }

    /**
     * Builds one event from a split row, or records an error in resultado and returns null. Dates
     * are normalized before the location fields are read, so a row with a bad date reports only
     * the date problem and none of its missing fields.
     */
    private EventoCelda construirEventoDesdePartes(
            String[] partes,
            Map<String, Integer> mapa,
            File fichero,
            String causa,
            String prestataria,
            int orden,
            int numeroLinea,
            ResultadoImportacionEventos resultado) {

        // Positions 0 to 12 give the column layout used when a header name is not recognized;
        // fields given -1 (hora, fin, id celda) can only come from a named header.
        String direccion = obtenerPorMapaOPosicion(partes, mapa, 0,
                "direccion", "dirección", "dir", "tipo", "sentido");

        String origen = obtenerPorMapaOPosicion(partes, mapa, 1,
                "origen", "abonado origen", "nro origen", "numero origen", "número origen");

        String destino = obtenerPorMapaOPosicion(partes, mapa, 2,
                "destino", "abonado destino", "nro destino", "numero destino", "número destino");

        String fecha = obtenerPorMapaOPosicion(partes, mapa, 3,
                "fecha", "fecha hora", "fecha y hora", "inicio", "fecha inicio");

        String hora = obtenerPorMapaOPosicion(partes, mapa, -1,
                "hora", "hora inicio");

        String inicio = unirFechaHora(fecha, hora);

        String fin = obtenerPorMapaOPosicion(partes, mapa, -1,
                "fin", "fecha fin", "fecha y hora fin");

        // Only IllegalArgumentException is handled per row; any other exception from the
        // normalizer reaches the catch in importar and stops the whole file.
        try {
            inicio = NormalizadorFechaHora.normalizarInicioEvento(inicio);

            // A missing end time takes the already normalized start, so the event starts and ends
            // at the same moment and fin never reaches validation empty.
            if (fin.isEmpty()) {
                fin = inicio;
            } else {
                fin = NormalizadorFechaHora.normalizarFinEvento(fin, "LLAMADAS");
            }
        } catch (IllegalArgumentException ex) {
            resultado.agregarError((fichero == null ? "archivo desconocido" : fichero.getName())
                    + " - línea " + numeroLinea + ": " + ex.getMessage());
            return null;
        }

        String calle = obtenerPorMapaOPosicion(partes, mapa, 4,
                "calle", "direccion celda", "dirección celda", "domicilio", "ubicacion", "ubicación");

        String nro = obtenerPorMapaOPosicion(partes, mapa, 5,
                "nro", "nro.", "numero", "número", "altura", "num");

        String localidad = obtenerPorMapaOPosicion(partes, mapa, 6,
                "localidad", "ciudad");

        String provincia = obtenerPorMapaOPosicion(partes, mapa, 7,
                "provincia");

        String latitud = obtenerPorMapaOPosicion(partes, mapa, 8,
                "latitud", "lat");

        String longitud = obtenerPorMapaOPosicion(partes, mapa, 9,
                "longitud", "lon", "lng");

        String azimut = obtenerPorMapaOPosicion(partes, mapa, 10,
                "azimuth", "azimut", "az");

        String radioCobertura = obtenerPorMapaOPosicion(partes, mapa, 11,
                "radio cobertura", "radio de cobertura", "radio", "rad cob", "radiocob");

        String apertura = obtenerPorMapaOPosicion(partes, mapa, 12,
                "apertura", "apertura horizontal", "aphztl");

        // A blank or absent apertura becomes 120; validation does not check this field.
        if (apertura.isEmpty()) {
            apertura = "120";
        }

        String idCelda = obtenerPorMapaOPosicion(partes, mapa, -1,
                "id celda", "celda", "id_celda", "site", "cgi");

        // Without a cell id column, an id is built from the number of interest and the raw
        // direction text: direccion 'Entrante' with destino '222' gives '222 SMS Entrante', and a
        // blank direccion with origen '111' gives '111 SMS'.
        if (idCelda.isEmpty()) {
            String numeroInteres = obtenerNumeroInteres(origen, destino, direccion);
            idCelda = (numeroInteres + " SMS " + direccion).trim();
        }

        if (idCelda.isEmpty()) {
            idCelda = quitarExtension(fichero.getName()) + " SMS";
        }

        // Fin and apertura are left out here because both have already been given values above.
        String error = validarRegistroMinimo(
                fichero,
                numeroLinea,
                origen,
                destino,
                inicio,
                calle,
                nro,
                localidad,
                provincia,
                latitud,
                longitud,
                azimut,
                radioCobertura);

        // Any missing field rejects the row with a single combined message.
        if (!error.isEmpty()) {
            resultado.agregarError(error);
            return null;
        }

        EventoCelda evento = new EventoCelda();
        evento.setOrden(orden);
        evento.setIdCelda(idCelda);

        evento.setCalle(calle);
        evento.setNro(nro);
        evento.setLocalidad(localidad);
        evento.setProvincia(provincia);
        evento.setLatitud(latitud);
        evento.setLongitud(longitud);
        evento.setAzimut(azimut);
        evento.setRadioCobertura(radioCobertura);
        evento.setApertura(apertura);

        evento.setEmpresa("");
        evento.setExpediente("");

        evento.setOrigen(origen);
        evento.setDestino(destino);
        evento.setInicio(inicio);
        evento.setFin(fin);
        evento.setModoOperacion("SMS");
        // fechaCarga is the local time of this import, not a value read from the file.
        evento.setFechaCarga(LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

        return evento;
    }

    /**
     * Returns an empty string when every checked field is present; otherwise it returns one string
     * with a prefixed message per missing field, such as 'a.txt - línea 4: falta Origen. a.txt -
     * línea 4: falta Calle.', with the final space trimmed.
     */
    private String validarRegistroMinimo(
            File fichero,
            int numeroLinea,
            String origen,
            String destino,
            String inicio,
            String calle,
            String nro,
            String localidad,
            String provincia,
            String latitud,
            String longitud,
            String azimut,
            String radioCobertura) {

        String nombre = fichero == null ? "archivo desconocido" : fichero.getName();
        String prefijo = nombre + " - línea " + numeroLinea + ": ";

        StringBuilder sb = new StringBuilder();

        if (origen.isEmpty()) {
            sb.append(prefijo).append("falta Origen. ");
        }

        if (destino.isEmpty()) {
            sb.append(prefijo).append("falta Destino. ");
        }

        if (inicio.isEmpty()) {
            sb.append(prefijo).append("falta Fecha/Inicio. ");
        }

        if (calle.isEmpty()) {
            sb.append(prefijo).append("falta Calle. ");
        }

        if (nro.isEmpty()) {
            sb.append(prefijo).append("falta Número/Nro. ");
        }

        if (localidad.isEmpty()) {
            sb.append(prefijo).append("falta Localidad. ");
        }

        if (provincia.isEmpty()) {
            sb.append(prefijo).append("falta Provincia. ");
        }

        if (latitud.isEmpty()) {
            sb.append(prefijo).append("falta Latitud. ");
        }

        if (longitud.isEmpty()) {
            sb.append(prefijo).append("falta Longitud. ");
        }

        if (azimut.isEmpty()) {
            sb.append(prefijo).append("falta Azimut. ");
        }

        if (radioCobertura.isEmpty()) {
            sb.append(prefijo).append("falta Radio de Cobertura. ");
        }

        return sb.toString().trim();
    }

    /**
     * Files.readAllLines throws MalformedInputException, an IOException, on bytes that are not
     * valid UTF-8, so such files are read again as ISO-8859-1; that charset maps every byte, so
     * the platform default is tried only after other read errors.
     */
    private List<String> leerLineas(File fichero) throws IOException {
        try {
            return Files.readAllLines(fichero.toPath(), StandardCharsets.UTF_8);
        } catch (IOException exUtf8) {
            try {
                return Files.readAllLines(fichero.toPath(), Charset.forName("ISO-8859-1"));
            } catch (IOException exIso) {
                return Files.readAllLines(fichero.toPath(), Charset.defaultCharset());
            }
        }
    }

    /**
     * Returns the first line that contains '|' and whose normalized text mentions direccion,
     * origen or destino; pipe lines without these words, such as a title row, are passed over.
     * Returns -1 for null input or when no line qualifies.
     */
    private int buscarIndiceHeader(List<String> lineas) {
        if (lineas == null) {
            return -1;
        }

        for (int i = 0; i < lineas.size(); i++) {
            String linea = lineas.get(i);

            if (linea == null || !linea.contains("|")) {
                continue;
            }

            String normalizada = normalizar(linea);

            boolean pareceHeader = normalizada.contains("direccion")
                    || normalizada.contains("dirección")
                    || normalizada.contains("origen")
                    || normalizada.contains("destino");

            if (pareceHeader) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Blank header cells are left out; when two headers normalize to the same text, the later
     * column wins because put replaces the earlier index.
     */
    private Map<String, Integer> construirMapaEncabezados(String[] encabezados) {
        Map<String, Integer> mapa = new HashMap<>();

        if (encabezados == null) {
            return mapa;
        }

        for (int i = 0; i < encabezados.length; i++) {
            String clave = normalizar(encabezados[i]);

            if (!clave.isEmpty()) {
                mapa.put(clave, i);
            }
        }

        return mapa;
    }

    /**
     * Looks a field up in three steps: an exact normalized header match, trying the keys in the
     * order given; then any header that contains one of the keys; then the fixed column position,
     * where -1 turns this step off. Indexes beyond the row yield '' instead of an exception, so a
     * short row leaves its later fields blank.
     */
    private String obtenerPorMapaOPosicion(
            String[] partes,
            Map<String, Integer> mapa,
            int posicionFallback,
            String... claves) {

        if (partes == null) {
            return "";
        }

        if (mapa != null && claves != null) {
            for (String clave : claves) {
                String claveNormalizada = normalizar(clave);

                if (mapa.containsKey(claveNormalizada)) {
                    int indice = mapa.get(claveNormalizada);

                    if (indice >= 0 && indice < partes.length) {
                        return safe(partes[indice]);
                    }
                }
            }

            // The containment pass lets decorated headers match, for example 'latitud celda' for
            // the key 'latitud'.
            for (Map.Entry<String, Integer> entry : mapa.entrySet()) {
                String header = entry.getKey();

                for (String clave : claves) {
                    String claveNormalizada = normalizar(clave);

                    if (header.contains(claveNormalizada)) {
                        int indice = entry.getValue();

                        if (indice >= 0 && indice < partes.length) {
                            return safe(partes[indice]);
                        }
                    }
                }
            }
        }

        if (posicionFallback >= 0 && posicionFallback < partes.length) {
            return safe(partes[posicionFallback]);
        }

        return "";
    }

    /**
     * A limit of -1 keeps trailing empty fields, so 'a|b||' gives four parts instead of two and
     * the column indexes stay aligned with the header.
     */
    private String[] dividirPipe(String linea) {
        if (linea == null) {
            return new String[0];
        }

        return linea.split("\\|", -1);
    }

    /**
     * A time that already appears inside the date is not added again: a date holding '10:15' with
     * hora '10:15' is returned unchanged, while a bare date with hora '10:15' gets ' 10:15'
     * appended. Without a date the result is empty, even if a time is present.
     */
    private String unirFechaHora(String fecha, String hora) {
        fecha = safe(fecha);
        hora = safe(hora);

        if (fecha.isEmpty()) {
            return "";
        }

        if (hora.isEmpty()) {
            return fecha;
        }

        if (fecha.contains(hora)) {
            return fecha;
        }

        return fecha + " " + hora;
    }

    /**
     * 'sal' is tested before 'ent' on the normalized direction, so 'Saliente' selects the origin
     * and 'Entrante' the destination; with neither, the origin is used unless it is blank.
     */
    private String obtenerNumeroInteres(String origen, String destino, String direccion) {
        origen = safe(origen);
        destino = safe(destino);
        direccion = normalizar(direccion);

        if (direccion.contains("sal")) {
            return origen;
        }

        if (direccion.contains("ent")) {
            return destino;
        }

        if (!origen.isEmpty()) {
            return origen;
        }

        return destino;
    }

    /**
     * Only a dot after the first character counts as an extension: 'a.b.txt' gives 'a.b', and
     * '.sms' is kept whole.
     */
    private String quitarExtension(String nombreArchivo) {
        if (nombreArchivo == null || nombreArchivo.trim().isEmpty()) {
            return "";
        }

        int punto = nombreArchivo.lastIndexOf(".");

        if (punto > 0) {
            return nombreArchivo.substring(0, punto);
        }

        return nombreArchivo;
    }

    /**
     * Makes header names comparable: 'Número_Origen:' becomes 'numero origen'. Trimming runs
     * before the symbols are removed, so 'Lat :' becomes 'lat ' with a trailing space; such a
     * header fails the exact pass and is found by the containment pass.
     */
    private String normalizar(String texto) {
        if (texto == null) {
            return "";
        }

        String limpio = texto.toLowerCase().trim();
        limpio = Normalizer.normalize(limpio, Normalizer.Form.NFD);
        limpio = limpio.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

        limpio = limpio.replace(":", "");
        limpio = limpio.replace("=", "");
        limpio = limpio.replace("_", " ");
        limpio = limpio.replace("-", " ");
        limpio = limpio.replace(".", "");
        limpio = limpio.replaceAll("\\s+", " ");

        return limpio;
    }

    /**
     * Turns null into '' and trims, so callers can test isEmpty without checking for null.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}

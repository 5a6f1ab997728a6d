/*
 * Reads a single event from a text file written as one 'label: value' line per field, using the
 * file name without its extension as the cell id. importar checks the file, reads its lines with a
 * charset fallback, and fills each field from the first line whose normalized text starts with the
 * label. Start and end times are normalized before anything else is checked, so a bad date fails
 * the file alone; then every required field is checked and all missing ones are reported together.
 * Failures found before the event is built return without adding it, and success adds one event
 * whose order is ordenInicial.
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
import java.util.ArrayList;
import java.util.List;

/**
 * Importador de archivos TXT con un evento en líneas "etiqueta: valor".
 */
public class ImportadorTXT {

    /**
     * Failures are returned, not thrown, each with exitoso set to false and a message; the lines
     * are read once, and every label lookup scans them again from the top.
     */
    public ResultadoImportacionEventos importar(File fichero, String causa, String prestataria, int ordenInicial) {
        ResultadoImportacionEventos resultado = new ResultadoImportacionEventos();

        if (fichero == null) {
            resultado.setExitoso(false);
            resultado.setMensaje("El archivo TXT no es válido.");
            resultado.agregarError("El archivo recibido es nulo.");
            return resultado;
        }

        if (!fichero.exists()) {
            resultado.setExitoso(false);
            resultado.setMensaje("El archivo TXT no existe.");
            resultado.agregarError("No se encontró el archivo: " + fichero.getAbsolutePath());
            return resultado;
        }

        if (!fichero.isFile()) {
            resultado.setExitoso(false);
            resultado.setMensaje("La ruta seleccionada no corresponde a un archivo TXT.");
            resultado.agregarError("La ruta no es un archivo: " + fichero.getAbsolutePath());
            return resultado;
        }

        try {
            // An empty file is not rejected here: every lookup returns '' and validation then
            // reports each missing field.
            List<String> lineas = leerLineas(fichero);

            // For a file named 'muestra.txt' the cell id is 'muestra'.
            String idCelda = quitarExtension(fichero.getName());

            String direccion = obtenerValorPorEtiqueta(lineas, "Direccion");
            if (direccion.isEmpty()) {
                direccion = obtenerValorPorEtiqueta(lineas, "Dirección");
            }

            String origen = obtenerValorPorEtiqueta(lineas, "Origen");
            String destino = obtenerValorPorEtiqueta(lineas, "Destino");
            String inicio = obtenerValorPorEtiqueta(lineas, "Inicio");
            String fin = obtenerValorPorEtiqueta(lineas, "Fin");

            // fin is normalized as read, with no fallback to inicio, and validation later requires
            // it.
            try {
                inicio = NormalizadorFechaHora.normalizarInicioEvento(inicio);
                fin = NormalizadorFechaHora.normalizarFinEvento(fin, "LLAMADAS");
            } catch (IllegalArgumentException ex) {
                // The file holds only one event, so a single bad date rejects the whole file.
                resultado.setExitoso(false);
                resultado.setMensaje("El archivo TXT contiene una fecha/hora inválida.");
                resultado.agregarError(fichero.getName() + ": " + ex.getMessage());
                return resultado;
            }

            String calle = obtenerValorPorEtiqueta(lineas, "Calle");
            // Labels match by prefix, so 'Numero' also accepts a line such as 'Numero de puerta:
            // 15', which yields '15'.
            String nro = obtenerValorPorEtiqueta(lineas, "Numero");
            if (nro.isEmpty()) {
                nro = obtenerValorPorEtiqueta(lineas, "Número");
            }
            if (nro.isEmpty()) {
                nro = obtenerValorPorEtiqueta(lineas, "Nro");
            }

            String localidad = obtenerValorPorEtiqueta(lineas, "Localidad");
            String provincia = obtenerValorPorEtiqueta(lineas, "Provincia");
            String latitud = obtenerValorPorEtiqueta(lineas, "Latitud");
            String longitud = obtenerValorPorEtiqueta(lineas, "Longitud");
            String azimut = obtenerValorPorEtiqueta(lineas, "Azimuth");
            if (azimut.isEmpty()) {
                azimut = obtenerValorPorEtiqueta(lineas, "Azimut");
            }

            String radioCobertura = obtenerValorPorEtiqueta(lineas, "Radio Cobertura");
            if (radioCobertura.isEmpty()) {
                radioCobertura = obtenerValorPorEtiqueta(lineas, "Radio de Cobertura");
            }

            // A missing apertura becomes 120; validation does not check this field.
            String apertura = obtenerValorPorEtiqueta(lineas, "Apertura");
            if (apertura.isEmpty()) {
                apertura = "120";
            }

            validarMinimo(resultado, fichero,
                    origen,
                    destino,
                    inicio,
                    fin,
                    calle,
                    nro,
                    localidad,
                    provincia,
                    latitud,
                    longitud,
                    azimut,
                    radioCobertura);

            // resultado is new and every earlier failure has already returned, so any errors here
            // come only from validarMinimo.
            if (resultado.tieneErrores()) {
                resultado.setExitoso(false);
                resultado.setMensaje("El archivo TXT contiene datos incompletos o inválidos.");
                return resultado;
            }

            EventoCelda evento = new EventoCelda();
            evento.setOrden(ordenInicial);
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
            evento.setModoOperacion("LLAMADAS");
            // fechaCarga is the local time of this import, not a value read from the file.
            evento.setFechaCarga(LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

            resultado.agregarEvento(evento);

            resultado.setExitoso(true);
            resultado.setMensaje("Archivo TXT importado correctamente.");

        } catch (Exception ex) {
            resultado.setExitoso(false);
            resultado.setMensaje("No se pudo importar el archivo TXT.");
            resultado.agregarError(ex.getMessage());
        }

        return resultado;
    }

    private List<String> leerLineas(File fichero) throws IOException {
        try {
            List<String> lineas = new ArrayList<>(Files.readAllLines(fichero.toPath(), StandardCharsets.UTF_8));
            if (!lineas.isEmpty() && !lineas.get(0).isEmpty() && lineas.get(0).charAt(0) == '\uFEFF') {
                lineas.set(0, lineas.get(0).substring(1));
            }
            return lineas;
        } catch (IOException exUtf8) {
            try {
                return Files.readAllLines(fichero.toPath(), Charset.forName("ISO-8859-1"));
            } catch (IOException exIso) {
                return Files.readAllLines(fichero.toPath(), Charset.defaultCharset());
            }
        }
    }

    /**
     * Adds one error per missing field straight to resultado, fin included, so the caller learns
     * of every gap at once rather than only the first.
     */
    private void validarMinimo(
            ResultadoImportacionEventos resultado,
            File fichero,
            String origen,
            String destino,
            String inicio,
            String fin,
            String calle,
            String nro,
            String localidad,
            String provincia,
            String latitud,
            String longitud,
            String azimut,
            String radioCobertura) {

        String nombre = fichero == null ? "archivo desconocido" : fichero.getName();

        if (origen.isEmpty()) {
            resultado.agregarError(nombre + ": falta Origen.");
        }

        if (destino.isEmpty()) {
            resultado.agregarError(nombre + ": falta Destino.");
        }

        if (inicio.isEmpty()) {
            resultado.agregarError(nombre + ": falta Inicio.");
        }

        if (fin.isEmpty()) {
            resultado.agregarError(nombre + ": falta Fin.");
        }

        if (calle.isEmpty()) {
            resultado.agregarError(nombre + ": falta Calle.");
        }

        if (nro.isEmpty()) {
            resultado.agregarError(nombre + ": falta Número/Nro.");
        }

        if (localidad.isEmpty()) {
            resultado.agregarError(nombre + ": falta Localidad.");
        }

        if (provincia.isEmpty()) {
            resultado.agregarError(nombre + ": falta Provincia.");
        }

        if (latitud.isEmpty()) {
            resultado.agregarError(nombre + ": falta Latitud.");
        }

        if (longitud.isEmpty()) {
            resultado.agregarError(nombre + ": falta Longitud.");
        }

        if (azimut.isEmpty()) {
            resultado.agregarError(nombre + ": falta Azimut.");
        }

        if (radioCobertura.isEmpty()) {
            resultado.agregarError(nombre + ": falta Radio de Cobertura.");
        }
    }

    /**
     * Both the label and each trimmed line are normalized, so 'LATITUD : 5' matches 'Latitud'; the
     * value itself is cut from the original line, not the normalized one.
     */
    private String obtenerValorPorEtiqueta(List<String> lineas, String etiquetaBuscada) {
        if (lineas == null || lineas.isEmpty() || etiquetaBuscada == null) {
            return "";
        }

        String etiquetaNormalizada = normalizar(etiquetaBuscada);

        for (String linea : lineas) {
            if (linea == null) {
                continue;
            }

            String lineaOriginal = linea.trim();
            if (lineaOriginal.isEmpty()) {
                continue;
            }

            String lineaNormalizada = normalizar(lineaOriginal);

            // Because of prefix matching, 'Fin' also matches a line that starts with 'Final', and
            // the first such line in the file is used.
            if (lineaNormalizada.startsWith(etiquetaNormalizada)) {
                String valor = extraerValor(lineaOriginal);
                return valor.trim();
            }
        }

        return "";
    }

    /**
     * Splits at the first ':', then the first '=', then the first run of whitespace, so 'Inicio:
     * 10:15', 'Inicio=10:15' and 'Inicio 10:15' all begin their value after the label; in the
     * first case the split happens at the first colon, so the value is '10:15'.
     */
    private String extraerValor(String linea) {
        if (linea == null) {
            return "";
        }

        int indiceDosPuntos = linea.indexOf(":");
        // A separator that ends the line gives no value here and falls through to the next rule:
        // 'Origen:' is a single token, so the result is ''.
        if (indiceDosPuntos >= 0 && indiceDosPuntos + 1 < linea.length()) {
            return linea.substring(indiceDosPuntos + 1).trim();
        }

        int indiceIgual = linea.indexOf("=");
        if (indiceIgual >= 0 && indiceIgual + 1 < linea.length()) {
            return linea.substring(indiceIgual + 1).trim();
        }

        String[] partes = linea.trim().split("\\s+", 2);
        if (partes.length == 2) {
            return partes[1].trim();
        }

        return "";
    }

    /**
     * Unlike the header normalization in the pipe importer, this leaves '_', '-' and '.' in place;
     * 'Radio de Cobertura:' becomes 'radio de cobertura'.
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
        limpio = limpio.replaceAll("\\s+", " ");

        return limpio;
    }

    /**
     * Only a dot after the first character counts as an extension: 'a.b.txt' gives 'a.b', and
     * '.txt' is kept whole.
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

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}

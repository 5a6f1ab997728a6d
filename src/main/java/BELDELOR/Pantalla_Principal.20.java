package BELDELOR;

import Mibelio.DetectorPerfilFuenteReal;
import Mibelio.ImportadorXLSX;
import License.LicenseManager;
import Modelo.ContextoLoteImportacion;
import Modelo.EntradaMonitorImportacion;
import Modelo.EstadoMonitorImportacion;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

public class Pantalla_Principal extends JFrame {

    private Timer timerLicencia;
    private Timer timerPausa;
    private Timer timerRemoto;

    private ImportadorXLSX importadorXLSX;
    private volatile boolean redireccionSemanticaAOtrasFuentes = false;

    private JLabel lblEstado;
    private ContextoLoteImportacion contextoLoteImportacionActivo;

    private void procesarSiguienteEntradaDragAndDrop(final List<File> entradas, final int indice,
                                                     final ContextoLoteImportacion contexto,
                                                     final int correctas, final int fallidas) {
        if (contexto == null) {
            return;
        }

        // When cancellation was requested, only the entries not yet in a final state are marked
        // cancelled. The totals still cover just the files handled before the stop.
        if (indice >= entradas.size() || contexto.isCancelacionSolicitada()) {
            if (contexto.isCancelacionSolicitada()) {
                for (int i = indice; i < entradas.size(); i++) {
                    EntradaMonitorImportacion pendiente = contexto.buscarPorArchivo(entradas.get(i));
                    if (pendiente != null && !pendiente.getEstado().esFinal()) {
                        pendiente.cancelar("Cancelada antes de iniciar por solicitud del operador.");
                    }
                }
            }
            finalizarContextoLoteImportacion(contexto, "Lote finalizado. Fuentes correctas: " + correctas + "; con error: " + fallidas + "; omitidas: " + contexto.getCantidadOmitidas() + ".");
            return;
        }

        // When this returns false, the remaining entries are cancelled the same way, and the batch
        // closes with a distinct message.
        if (!esperarInicioLoteAntesDeProcesar(contexto)) {
            for (int i = indice; i < entradas.size(); i++) {
                EntradaMonitorImportacion pendiente = contexto.buscarPorArchivo(entradas.get(i));
                if (pendiente != null && !pendiente.getEstado().esFinal()) {
                    pendiente.cancelar("Cancelada antes de iniciar por solicitud del operador.");
                }
            }
            finalizarContextoLoteImportacion(contexto, "Lote cancelado antes de iniciar. Fuentes correctas: " + correctas + "; con error: " + fallidas + ".");
            return;
        }

        final File entrada = entradas.get(indice);
        actualizarMonitorImportacion(entrada, clasificarTipoFuenteMonitor(entrada), EstadoMonitorImportacion.PREPARANDO, -1, 0L, "Clasificando la fuente arrastrada.");
        procesarEntradaDragAndDrop(entrada, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean ok) {
                // Omitted and rejected sources count as neither correct nor failed, so correctas
                // plus fallidas can be smaller than the number of files handled. The omitted total
                // comes from the context instead.
                EntradaMonitorImportacion elemento = contexto.buscarPorArchivo(entrada);
                boolean omitida = elemento != null && elemento.getEstado() == EstadoMonitorImportacion.OMITIDO;
                boolean rechazada = elemento != null && elemento.getEstado() == EstadoMonitorImportacion.RECHAZADO;

                int nuevasCorrectas = correctas + (ok && !omitida && !rechazada ? 1 : 0);
                int nuevasFallidas = fallidas + (!ok && !omitida && !rechazada ? 1 : 0);

                if (ok) {
                    if (elemento != null && !elemento.getEstado().esFinal()) {
                        elemento.completar(elemento.getRegistros(), elemento.getDetalle().isEmpty() ? "Fuente incorporada correctamente." : elemento.getDetalle());
                    }
                } else if (elemento != null && !elemento.getEstado().esFinal()) {
                    elemento.error(elemento.getDetalle().isEmpty() ? "No se pudo incorporar la fuente." : elemento.getDetalle());
                }
                // The next file is scheduled on the event thread, not called directly. This keeps
                // the stack flat across a long batch and lets the UI repaint between files. The
                // counters travel as parameters, so every step sees its own totals.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        procesarSiguienteEntradaDragAndDrop(entradas, indice + 1, contexto, nuevasCorrectas, nuevasFallidas);
                    }
                });
            }
        });
    }

    public void DragAndDrop(File archivo) {
        if (archivo == null || archivo.exists() == false) {
            return;
        }

        // While a batch is active, the file joins it directly with a null callback. No batch
        // counters change and no next entry is scheduled from here.
        if (contextoLoteImportacionActivo != null && contextoLoteImportacionActivo.isActivo()) {
            procesarEntradaDragAndDrop(archivo, null);
            return;
        }

        // Without an active batch, the file goes to the list overload as a one-element list.
        DragAndDrop(Collections.singletonList(archivo));
    }

    private void marcarFuenteOmitidaPorDestino(File archivo, String detalle) {
        ContextoLoteImportacion contexto = contextoLoteImportacionActivo;
        if (contexto != null && contexto.isActivo()) {
            EntradaMonitorImportacion fuente = contexto.buscarPorArchivo(archivo);
            if (fuente != null && !fuente.getEstado().esFinal()) {
                fuente.omitir(detalle);
            }
        }
        System.out.println("[ImportacionDestino][15DD] OMITIDA " + (archivo == null ? "-" : archivo.getName()) + " | " + detalle);
    }

    /**
     * alFinalizar may be null. When present, every path either calls it or passes it to
     * procesarArchivoXLSXSeleccionado.
     */
    private void procesarEntradaDragAndDrop(File entrada, Consumer<Boolean> alFinalizar) {
        if (entrada == null || entrada.exists() == false) {
            if (alFinalizar != null) {
                alFinalizar.accept(Boolean.FALSE);
            }
            return;
        }

        final String nombre = entrada.getName().toLowerCase(Locale.ROOT);

        if (entrada.isFile()
                && (nombre.endsWith(".txt") || nombre.endsWith(".xls") || nombre.endsWith(".xlsx") || nombre.endsWith(".pdf"))) {
            // Reset before the destination check so that a value left by an earlier file cannot
            // choose the omission detail below.
            redireccionSemanticaAOtrasFuentes = false;
            List<File> destinoNormal = filtrarYOfrecerRedireccionAOtrasFuentes(Collections.singletonList(entrada));
            if (destinoNormal.isEmpty()) {
                String detalle = redireccionSemanticaAOtrasFuentes
                        ? "Omitida de GENERAL: redirección solicitada a OTRAS FUENTES; la ejecución se controla en el monitor del módulo destino."
                        : "Omitida de GENERAL por decisión del operador o por destino no compatible. No se incorporaron registros.";
                marcarFuenteOmitidaPorDestino(entrada, detalle);
                if (alFinalizar != null) {
                    alFinalizar.accept(Boolean.FALSE);
                }
                return;
            }
        }

        if (entrada.isFile() && nombre.endsWith(".txt")) {
            DetectorPerfilFuenteReal.Resultado perfil = new DetectorPerfilFuenteReal().detectar(entrada);
            boolean ok;
            if (esTemisAbonadoTxt(perfil)) {
                ok = importarTemisAbonadoRedirigidoConResultado(entrada);
            } else {
                int formato = verificadorFormato(entrada);
                // Format 0 means unsupported, and the short-circuit skips the import in that case.
                ok = formato != 0 && importarDesdeArchivoTXT_UnificadoConResultado(entrada, formato);
            }
            if (alFinalizar != null) {
                alFinalizar.accept(Boolean.valueOf(ok));
            }
            return;
        }

        if (entrada.isFile() && nombre.endsWith(".pdf")) {
            boolean okPdf = importarFormatoExternoSeleccionado(entrada);
            if (alFinalizar != null) {
                alFinalizar.accept(Boolean.valueOf(okPdf));
            }
            return;
        }

        if (entrada.isFile() && (nombre.endsWith(".xlsx") || nombre.endsWith(".xls"))) {
            // The importer is created on first use and reused for later files.
            if (importadorXLSX == null) {
                importadorXLSX = new ImportadorXLSX();
            }

            // Only .xlsx files are probed for the BELDELOR 7 workbook. The checks below run in
            // order and the first match wins, so .xls files start at the external-format check.
            boolean libroBeldelor7 = nombre.endsWith(".xlsx") && importadorXLSX.esLibroBeldelor7(entrada);
            if (libroBeldelor7) {
                procesarArchivoXLSXSeleccionado(entrada, alFinalizar);
                return;
            }

            if (pareceFormatoExternoExcel(entrada)) {
                boolean okExterno = importarFormatoExternoSeleccionado(entrada);
                if (alFinalizar != null) {
                    alFinalizar.accept(Boolean.valueOf(okExterno));
                }
                return;
            }

            if (importadorXLSX.esCompatible(entrada)) {
                procesarArchivoXLSXSeleccionado(entrada, alFinalizar);
                return;
            }

            boolean importadorAbierto = abrirImportadorUniversal(Collections.singletonList(entrada));
            if (alFinalizar != null) {
                alFinalizar.accept(Boolean.valueOf(importadorAbierto));
            }
            return;
        }

        if (entrada.isDirectory()) {
            boolean okCarpeta = importarCarpetaUniversalConResultado(entrada);
            if (alFinalizar != null) {
                alFinalizar.accept(Boolean.valueOf(okCarpeta));
            }
            return;
        }

        JOptionPane.showMessageDialog(this,
                "No se reconoce el tipo de archivo o carpeta arrastrada.",
                "BELDELOR - Elemento no compatible", JOptionPane.WARNING_MESSAGE);
        marcarErrorMonitorImportacion(entrada, clasificarTipoFuenteMonitor(entrada), "Tipo de archivo o carpeta no compatible.");
        if (alFinalizar != null) {
            alFinalizar.accept(Boolean.FALSE);
        }
    }
    
public void DragAndDrop(File archivo, String causa, String prestataria) {
    if (archivo == null || archivo.exists() == false) {
        return;
    }

    // A new batch context is created only when none is active. The finally block closes only a
    // context created here, so a shared batch stays open.
    boolean contextoPropio = contextoLoteImportacionActivo == null || !contextoLoteImportacionActivo.isActivo();
    final ContextoLoteImportacion contexto = contextoPropio
            ? iniciarContextoLoteImportacion(Collections.singletonList(archivo), clasificarTipoFuenteMonitor(archivo), construirDescripcionLoteImportacion(Collections.singletonList(archivo)))
            : contextoLoteImportacionActivo;

    if (contexto == null) {
        return;
    }

    boolean ok = false;
    try {
        // La causa y la prestataria recibidas no se usan: la importación se hace con ambas vacías.
        String causaEfectiva = "";
        String prestatariaEfectiva = "";

        actualizarMonitorImportacion(archivo, clasificarTipoFuenteMonitor(archivo), EstadoMonitorImportacion.PREPARANDO, -1, 0L, "Preparando la fuente para importación.");
        // The destination filter runs before any format detection. Returning here still goes
        // through finally, which closes an own context with the "without incorporating" message.
        if (archivo.isFile() && filtrarYOfrecerRedireccionAOtrasFuentes(Collections.singletonList(archivo)).isEmpty()) {
            marcarFuenteOmitidaPorDestino(archivo, "Omitida de GENERAL: se rechazó la importación en este módulo.");
            return;
        }

        if (archivo.isFile() && archivo.getName().toLowerCase(Locale.ROOT).endsWith(".txt")) {
            DetectorPerfilFuenteReal.Resultado perfil = new DetectorPerfilFuenteReal().detectar(archivo);
            if (esTemisAbonadoTxt(perfil)) {
                ok = importarTemisAbonadoRedirigidoConResultado(archivo);
            } else {
                int formato = verificadorFormato(archivo);
                // In this path, format 2 imports as SMS, 1 as plain TXT, and anything else is
                // recorded as an error.
                if (formato == 2) {
                    ok = importarDesdeArchivoSMS(archivo, causaEfectiva, prestatariaEfectiva);
                } else if (formato == 1) {
                    ok = importarDesdeArchivoTXT(archivo, causaEfectiva, prestatariaEfectiva);
                } else {
                    marcarErrorMonitorImportacion(archivo, "TXT", "El formato TXT no es compatible.");
                }
            }
        } else if (archivo.isDirectory() && archivo.getName().equalsIgnoreCase("Audio")) {
            ok = importarDesdeCarpetaAudio(archivo, causaEfectiva, prestatariaEfectiva);
        } else if (archivo.isDirectory() && archivo.getName().equalsIgnoreCase("SMS")) {
            ok = importarDesdeCarpetaSMS(archivo, causaEfectiva, prestatariaEfectiva);
        } else if (archivo.isDirectory() && (new File(archivo, "DatosCausa.txt")).exists()) {
            ok = procesarCarpetaCD(archivo, causaEfectiva);
        } else if (archivo.isDirectory()) {
            ok = importarCarpetaGenerica(archivo, causaEfectiva, prestatariaEfectiva);
        } else {
            System.err.println("El archivo o carpeta " + archivo.getName() + " no es compatible.");
            marcarErrorMonitorImportacion(archivo, clasificarTipoFuenteMonitor(archivo), "Tipo de fuente no compatible con esta vía de importación.");
        }

        EntradaMonitorImportacion entrada = contexto.buscarPorArchivo(archivo);
        if (ok && entrada != null && !entrada.getEstado().esFinal()) {
            entrada.completar(entrada.getRegistros(), entrada.getDetalle().isEmpty() ? "Fuente incorporada correctamente." : entrada.getDetalle());
        } else if (!ok && entrada != null && !entrada.getEstado().esFinal()) {
            entrada.error(entrada.getDetalle().isEmpty() ? "No se pudo incorporar la fuente." : entrada.getDetalle());
        }
    } finally {
        if (contextoPropio) {
            finalizarContextoLoteImportacion(contexto, ok ? "Importación finalizada correctamente." : "La importación finalizó sin incorporar la fuente.");
        }
    }
}    

public void iniciarBarraEstadoArranque() {
	actualizarEstadoControlesModoForense();
    // Timers from an earlier start are stopped first, so a stale timer cannot clear the new text
    // or start a second remote query.
    detenerSecuenciaBarraEstado();

  String textoLic = LicenseManager.getTextoBarraLicencia();
  if (textoLic == null || textoLic.trim().isEmpty()) {
      textoLic = "BELDELOR · Listo";
  }

mostrarEnLblEstado(textoLic, Color.BLUE);

// Sequence: the license text shows for 10 s, the bar clears, then after 5 s more the remote
// message is queried.
timerLicencia = new Timer(10000, e -> {
 limpiarLblEstado();

timerPausa = new Timer(5000, e2 -> iniciarConsultaMensajeRemotoYMostrarSiAplica());
timerPausa.setRepeats(false);
timerPausa.start();
});
timerLicencia.setRepeats(false);
timerLicencia.start();
}

private void detenerSecuenciaBarraEstado() {
    try { if (timerLicencia != null) { timerLicencia.stop(); timerLicencia = null; } } catch (Exception ignored) {}
    try { if (timerPausa != null) { timerPausa.stop(); timerPausa = null; } } catch (Exception ignored) {}
    try { if (timerRemoto != null) { timerRemoto.stop(); timerRemoto = null; } } catch (Exception ignored) {}
}

public void iniciarBarraEstadoLicenciaYMensaje(String idLicencia,
                                               String fechaVence,
                                               boolean online,
                                               String fechaConecteseAntes) {

    String textoLic = construirTextoLicencia(idLicencia, fechaVence, online, fechaConecteseAntes);

    mostrarEnLblEstado(textoLic, Color.DARK_GRAY);

    // A los 10 s se limpia la barra y, tras una pausa de 5 s, se consulta el mensaje remoto.
    Timer t1 = new Timer(10000, e -> {
        limpiarLblEstado();
        Timer t2 = new Timer(5000, e2 -> iniciarConsultaMensajeRemotoYMostrarSiAplica());
        t2.setRepeats(false);
        t2.start();
    });
    t1.setRepeats(false);
    t1.start();
}

/** Construye el texto de la barra de estado de licencia. */
   private String construirTextoLicencia(String idLicencia,
                                      String fechaVence,
                                      boolean online,
                                      String fechaConecteseAntes) {

// Blank values fall back to placeholders. For example, ("", null, false, " 10/05 ") gives
// "Licencia SIN_ID activa · Vence SIN_FECHA · Offline · Conéctese antes del 10/05".
String id = (idLicencia == null || idLicencia.trim().isEmpty()) ? "SIN_ID" : idLicencia.trim();
String vence = (fechaVence == null || fechaVence.trim().isEmpty()) ? "SIN_FECHA" : fechaVence.trim();

if (online) {
    return "Licencia " + id + " activa · Vence " + vence + " · Online";
}

String antes = (fechaConecteseAntes == null) ? "" : fechaConecteseAntes.trim();
if (antes.isEmpty()) {
  return "Licencia " + id + " activa · Vence " + vence + " · Offline";
}
 return "Licencia " + id + " activa · Vence " + vence + " · Offline · Conéctese antes del " + antes;
}

/**
* Escribe el texto en lblEstado (también como tooltip) y asegura visibilidad.
*/
private void mostrarEnLblEstado(String texto, Color colorInterno) {

// The update runs through invokeLater, so this may be called from timers or background threads. A
// null label makes it a no-op.
SwingUtilities.invokeLater(() -> {
   if (lblEstado == null) return;
   lblEstado.setText(texto);
   lblEstado.setToolTipText(texto);
   lblEstado.setForeground(colorInterno);
   lblEstado.setVisible(true);
});
}

private void limpiarLblEstado() {
SwingUtilities.invokeLater(() -> {
   if (lblEstado == null) return;
   lblEstado.setText("");
   lblEstado.setToolTipText(null);
   lblEstado.setForeground(Color.DARK_GRAY);
   lblEstado.setVisible(true);
});
}

private void iniciarConsultaMensajeRemotoYMostrarSiAplica() {

String versionActual = "7.5.1-R6";

final String URL_REMOTO = "https://docs.google.com/spreadsheets/d/e/PUBLISHED_SHEET_ID/pub?gid=4757469&single=true&output=csv";


// The download runs off the event thread with 3.5 s connect and read timeouts. Any failure is
// swallowed, and nothing is shown.
new Thread(() -> {
  try {
      String csv = descargarTexto(URL_REMOTO, 3500, 3500);
      if (csv == null || csv.trim().isEmpty()) return;

      String[] fila2 = obtenerFila2CSV(csv);
      if (fila2 == null) return;

      String estado = getCol(fila2, 0);
      String color  = getCol(fila2, 1);
      String texto  = getCol(fila2, 2);
      String aplica = getCol(fila2, 3);
      String versionRef = getCol(fila2, 4);

      // The message shows only when estado parses as true, texto is non-blank, and the version
      // check passes.
      if (!parseBool(estado)) return;
      if (texto.trim().isEmpty()) return;

      if (versionActual != null && !versionActual.trim().isEmpty()) {
          if (!debeMostrarSegunVersion(aplica, versionActual, versionRef)) return;
      }

      Color c = parsearColor(color);

      SwingUtilities.invokeLater(() -> {
          mostrarEnLblEstado(texto, c);

          // El mensaje remoto se limpia a los 30 s.
          timerRemoto = new Timer(30000, e4 -> limpiarLblEstado());
          timerRemoto.setRepeats(false);
          timerRemoto.start();
      });

  } catch (Exception ignored) {
  }
}, "BELDELOR-MSJ-REMOTE").start();
}

/** Lee la versión numérica del título del borde exterior del panel; "" si no hay. */
private String obtenerVersionDesdeOutsideBorder(JPanel panel) {
try {
   if (panel == null) return "";
   Border b = panel.getBorder();
   // Any border other than a CompoundBorder whose outside border is a TitledBorder yields "".
   if (!(b instanceof CompoundBorder cb)) return "";
   Border outside = cb.getOutsideBorder();
   if (!(outside instanceof TitledBorder tb)) return "";
   String title = tb.getTitle();
   if (title == null) return "";
   return extraerVersionNumerica(title);
} catch (Exception e) {
   return "";
}
}

/** Extrae la primera secuencia de dígitos y puntos del título, sin puntos finales. */
private String extraerVersionNumerica(String title) {
// Dots before the first digit are skipped, and a second dot in a row ends the scan. For example,
// "BELDELOR v7.5.1 R6" gives "7.5.1" and "Ver 7..5" gives "7".
String s = title.trim();
StringBuilder out = new StringBuilder();
boolean started = false;
boolean lastWasDot = false;
for (int i = 0; i < s.length(); i++) {
   char c = s.charAt(i);
   if (Character.isDigit(c)) {
       out.append(c);
       started = true;
       lastWasDot = false;
   } else if (c == '.' && started && !lastWasDot) {
       out.append(c);
       lastWasDot = true;
   } else if (started) {
       break;
   }
}
String v = out.toString();
while (v.endsWith(".")) {
   v = v.substring(0, v.length() - 1);
}
return v.trim();
}

/** Descarga texto por HTTP GET con timeouts; devuelve null si la respuesta no es 2xx. */
private String descargarTexto(String urlStr, int connectTimeoutMs, int readTimeoutMs) throws IOException {
HttpURLConnection conn = null;
InputStream in = null;
try {
   URL url = new URL(urlStr);
   conn = (HttpURLConnection) url.openConnection();
   conn.setRequestMethod("GET");
   conn.setConnectTimeout(connectTimeoutMs);
   conn.setReadTimeout(readTimeoutMs);
   conn.setUseCaches(false);
   conn.setRequestProperty("User-Agent", "BELDELOR/1.0");

   int code = conn.getResponseCode();
   // A non-2xx status returns null. Network errors propagate to the caller.
   if (code < 200 || code >= 300) return null;

   in = conn.getInputStream();
   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   byte[] buf = new byte[4096];
   int n;
   while ((n = in.read(buf)) >= 0) {
       baos.write(buf, 0, n);
   }
   // The whole body is buffered and then decoded as UTF-8.
   return baos.toString(StandardCharsets.UTF_8);
} finally {
   // The stream is closed and the connection released on every path, including exceptions.
   try { if (in != null) in.close(); } catch (Exception ignored) {}
   if (conn != null) conn.disconnect();
}
}

/** Devuelve la FILA 2 del CSV (fila 1 = encabezados, fila 2 = mensaje actual).
* Devuelve exactamente 5 columnas: estado,color,texto,aplica,version. */
private String[] obtenerFila2CSV(String csv) {
// Rows are counted among non-empty lines only, so blank lines before the data do not shift which
// row is used. Fewer than two non-empty lines returns null.
String[] lines = csv.split("\\r?\\n");
int nonEmptyCount = 0;

for (String line : lines) {
   if (line == null || line.trim().isEmpty()) continue;

   nonEmptyCount++;
   if (nonEmptyCount != 2) continue; // fila 2

   String[] row = splitCSVLine(line);
   String[] out = new String[5];
   // The result is padded with "" or truncated to exactly five columns.
   for (int i = 0; i < 5; i++) out[i] = (i < row.length) ? row[i] : "";
   return out;
}

return null;
}

/**
 * Commas inside quotes stay in the field, and "" inside quotes becomes one quote. Quote characters
 * that open or close a field are not kept. For example, a,"b,c","""" gives [a, b,c, "]. An empty
 * line gives one empty column.
 */
private String[] splitCSVLine(String line) {
    ArrayList<String> cols = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    boolean inQuotes = false;

    for (int i = 0; i < line.length(); i++) {
        char c = line.charAt(i);

        if (c == '"') {
            if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') { // comilla doble escapada
                sb.append('"'); 
                i++;
            } else {
                inQuotes = !inQuotes;
            }
        } else if (c == ',' && !inQuotes) {
            cols.add(unquote(sb.toString()));
            sb.setLength(0);
        } else {
            sb.append(c);
        }
    }
    cols.add(unquote(sb.toString()));
    return cols.toArray(new String[0]);
}

private String unquote(String s) {
if (s == null) return "";
String t = s.trim();
if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
  t = t.substring(1, t.length() - 1);
}
return t.trim();
}


/**
 * Never returns null. Out-of-range or null cells give "", and values are trimmed.
 */
private String getCol(String[] row, int idx) {
if (row == null || idx < 0 || idx >= row.length) return "";
if (row[idx] == null) return "";
return row[idx].trim();
}
}

/*
 * Exports the detail of one analytical trip as a PDF, an XLSX workbook or both, rebuilt from the
 * database rows the trip references. seleccionarDestino asks the user for a save location and
 * returns a path without an extension, and exportar later adds ".pdf" and/or ".xlsx" to it.
 * exportar builds the document by loading the deduplicated references into SQLite temp tables,
 * joining them against the event and other-source tables, and sorting the rows by time. It then
 * optionally embeds a PNG map, writes each output to a ".part" file, moves it into place, hashes
 * it and records audit entries. Progress, cancellation and failure are all reported through
 * MonitorExportacionCentral.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.AuditoriaDAO;

import Herramientas.NormalizadorFechaHora;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.DocumentoDetalleViajeAnalitico;
import Modelo.RegistroAuditoria;
import Modelo.SesionModoForense;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Exportador documental del detalle de un viaje analítico.
 *
 * <p>A partir de los identificadores conservados en la
 * {@link SolicitudEvidenciaCartograficaAnalitica}, recupera el detalle original
 * desde {@code eventos_celda} y desde {@code registros_otras_fuentes}.
 * Opera exclusivamente sobre las referencias concretas del recorrido.</p>
 */
public final class ServicioExportacionDetalleViajeAnalitico {

    /**
     * Output choice. The two flags tell exportar and seleccionarDestino which files to produce,
     * and the text is both the label shown to the user and the key that desdeTexto matches.
     */
    public enum Formato {
        PDF("PDF", true, false),
        XLSX("XLSX", false, true),
        PDF_Y_XLSX("PDF + XLSX", true, true);

        private final String texto;
        private final boolean pdf;
        private final boolean xlsx;

        Formato(String texto, boolean pdf, boolean xlsx) {
            this.texto = texto;
            this.pdf = pdf;
            this.xlsx = xlsx;
        }

        public boolean incluyePdf() {
            return pdf;
        }

        public boolean incluyeXlsx() {
            return xlsx;
        }

        @Override
        public String toString() {
            return texto;
        }

        /**
         * Matches the trimmed value against each label, ignoring case, so " pdf + xlsx " gives
         * PDF_Y_XLSX. A null, empty or unknown value also falls back to PDF_Y_XLSX rather than
         * failing.
         */
        public static Formato desdeTexto(String valor) {
            for (Formato f : values()) {
                if (f.texto.equalsIgnoreCase(valor == null ? "" : valor.trim())) {
                    return f;
                }
            }
            return PDF_Y_XLSX;
        }
    }

    /**
     * One written output file, with its kind ("PDF" or "XLSX") and the SHA-256 computed on the
     * file after it reached its final path.
     */
    public static final class ArchivoGenerado {
        private final File archivo;
        private final String tipo;
        private final String sha256;

        ArchivoGenerado(File archivo, String tipo, String sha256) {
            this.archivo = archivo;
            this.tipo = tipo;
            this.sha256 = sha256;
        }

        public File getArchivo() {
            return archivo;
        }

        public String getTipo() {
            return tipo;
        }

        public String getSha256() {
            return sha256;
        }
    }

    /**
     * Return value of exportar: the built document and the files written, PDF first and then XLSX
     * when both exist.
     */
    public static final class Resultado {
        private final DocumentoDetalleViajeAnalitico documento;
        private final List<ArchivoGenerado> archivos;

        Resultado(DocumentoDetalleViajeAnalitico documento, List<ArchivoGenerado> archivos) {
            this.documento = documento;
            this.archivos = archivos;
        }

        public DocumentoDetalleViajeAnalitico getDocumento() {
            return documento;
        }

        public List<ArchivoGenerado> getArchivos() {
            return archivos;
        }
    }

    /**
     * Each service instance uses its own hashing and audit helpers; nothing is shared between
     * exports beyond these two objects.
     */
    private final ServicioHashForense hash = new ServicioHashForense();
    private final AuditoriaDAO auditoria = new AuditoriaDAO();

    /**
     * Shows a save dialog and returns the chosen path with any extension removed, or null if the
     * user cancels the dialog or declines to overwrite. The caller passes that base to exportar,
     * which appends the extensions itself.
     */
    public File seleccionarDestino(Component padre,
                                   SolicitudEvidenciaCartograficaAnalitica solicitud,
                                   Formato formato) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Guardar detalle del viaje analítico");
        // Proposes a name built from the trip reference and the current time, so repeated exports
        // default to different files.
        fc.setSelectedFile(new File(nombreSugerido(solicitud)));

        if (formato == Formato.PDF) {
            fc.setFileFilter(new FileNameExtensionFilter("Documento PDF (*.pdf)", "pdf"));
        } else if (formato == Formato.XLSX) {
            fc.setFileFilter(new FileNameExtensionFilter("Libro Excel (*.xlsx)", "xlsx"));
        } else {
            fc.setFileFilter(new FileNameExtensionFilter("Salida documental PDF + XLSX", "pdf", "xlsx"));
        }

        if (fc.showSaveDialog(padre) != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File elegido = fc.getSelectedFile();
        // Strips the typed extension so that "informe.pdf" and "informe" both give the same base,
        // and the paired ".xlsx" can sit next to it.
        File base = quitarExtension(elegido);
        List<File> destinos = new ArrayList<>();

        // Predicts the XLSX that exportar may add when the trip has many references, so the
        // overwrite warning can cover it too. This uses a count above 60 unique references, while
        // exportar decides from the built document through excedeLimiteDetallePdf.
        boolean xlsxAutomatico = formato.incluyePdf() && contarReferencias(solicitud) > 60;

        if (formato.incluyePdf()) {
            destinos.add(new File(base.getAbsolutePath() + ".pdf"));
        }
        if (formato.incluyeXlsx() || xlsxAutomatico) {
            destinos.add(new File(base.getAbsolutePath() + ".xlsx"));
        }

        // Only files that already exist are listed in the confirmation. If none exist, no dialog
        // is shown.
        List<File> existentes = new ArrayList<>();
        for (File f : destinos) {
            if (f.exists()) {
                existentes.add(f);
            }
        }

        if (!existentes.isEmpty()) {
            StringBuilder sb = new StringBuilder("Los siguientes archivos serán reemplazados:\n\n");
            for (File f : existentes) {
                sb.append(f.getName()).append('\n');
            }
            sb.append("\n¿Desea continuar?");

            int r = JOptionPane.showConfirmDialog(
                    padre,
                    sb.toString(),
                    "BELDELOR - Reemplazar archivos",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (r != JOptionPane.YES_OPTION) {
                return null;
            }
        }

        return base;
    }

    public Resultado exportar(SolicitudEvidenciaCartograficaAnalitica solicitud,
                              File baseDestino,
                              Formato formato) throws Exception {
        return exportar(solicitud, baseDestino, formato, null);
    }

    /**
     * Builds the document and writes the requested files. Every output is first written as a
     * ".part" sibling and moved into place only after all outputs have been generated, so a
     * failure or cancellation leaves no half-written final file from this run. The map image is
     * optional; the three-argument overload passes null.
     */
    public Resultado exportar(SolicitudEvidenciaCartograficaAnalitica solicitud,
                              File baseDestino,
                              Formato formato,
                              BufferedImage mapaViaje) throws Exception {
        // A null request or one without references is rejected before the progress monitor starts,
        // so the monitor never shows an export that could not begin.
        if (solicitud == null || !solicitud.tieneReferencias()) {
            throw new IllegalArgumentException("El viaje no contiene referencias exportables.");
        }
        if (baseDestino == null || formato == null) {
            throw new IllegalArgumentException("Destino y formato son obligatorios.");
        }

        // The total given to the monitor is the count of unique references, the same count
        // seleccionarDestino uses.
        MonitorExportacionCentral.iniciar(
                "DETALLE VIAJE ANALÍTICO",
                contarReferencias(solicitud),
                "Preparando detalle del viaje...",
                solicitud.getReferenciaOrigen());

        // Tracks the ".part" files the finally block must delete if the export stops before they
        // are moved.
        List<Path> temporales = new ArrayList<>();
        try {
            DocumentoDetalleViajeAnalitico doc = construirDocumento(solicitud);
            verificarCancelacion();
            // References whose rows were not found in the joins add no rows. If the document
            // reports zero events the export aborts, so an empty file is never written.
            if (doc.getCantidadEventos() == 0) {
                throw new IllegalStateException("No se localizaron los registros del viaje en la Base de Datos.");
            }

            if (mapaViaje != null) {
                MonitorExportacionCentral.actualizarIndeterminado(
                        "Preparando mapa del recorrido...",
                        solicitud.getReferenciaOrigen());
                doc.setImagenMapaPng(codificarMapaPng(mapaViaje));
            }

            // With PDF output and a document that exceeds its PDF detail limit, an XLSX is
            // produced even if only PDF was requested, so the full detail is still available.
            boolean xlsxPorVolumen = formato.incluyePdf() && doc.excedeLimiteDetallePdf();
            boolean generarXlsx = formato.incluyeXlsx() || xlsxPorVolumen;

            Path pdfFinal = formato.incluyePdf() ? Path.of(baseDestino.getAbsolutePath() + ".pdf") : null;
            Path xlsxFinal = generarXlsx ? Path.of(baseDestino.getAbsolutePath() + ".xlsx") : null;
            // Temporaries are "<final>.part" in the same directory, which lets the later move stay
            // within one directory.
            Path xlsxTmp = xlsxFinal == null ? null : temporal(xlsxFinal);
            Path pdfTmp = pdfFinal == null ? null : temporal(pdfFinal);
            if (xlsxTmp != null) {
                temporales.add(xlsxTmp);
            }
            if (pdfTmp != null) {
                temporales.add(pdfTmp);
            }

            List<ArchivoGenerado> generados = new ArrayList<>();

            // The XLSX is generated before the PDF so its final file name, SHA-256 and size are
            // already set on the document when the PDF generator receives it. Its hash here is
            // taken from the ".part" file, whose content is the same after the move.
            if (xlsxTmp != null) {
                MonitorExportacionCentral.actualizarIndeterminado(
                        xlsxPorVolumen && !formato.incluyeXlsx()
                                ? "Generando XLSX asociado por volumen..."
                                : "Generando XLSX del viaje...",
                        xlsxFinal.getFileName().toString());
                new GeneradorDetalleViajeAnaliticoXLSX().generar(xlsxTmp, doc);
                String hx = hash.calcularSha256Archivo(xlsxTmp.toFile());
                doc.setXlsxAsociado(xlsxFinal.getFileName().toString());
                doc.setSha256XlsxAsociado(hx);
                doc.setTamanioXlsxAsociado(Files.size(xlsxTmp));
            }

            verificarCancelacion();

            if (pdfTmp != null) {
                MonitorExportacionCentral.actualizarIndeterminado(
                        "Generando PDF del viaje...",
                        pdfFinal.getFileName().toString());
                new GeneradorDetalleViajeAnaliticoPDF().generar(pdfTmp, doc);
            }

            // Last cancellation check before any final file is replaced; after this point the
            // existing files are overwritten.
            verificarCancelacion();

            if (xlsxTmp != null) {
                moverSeguro(xlsxTmp, xlsxFinal);
            }
            if (pdfTmp != null) {
                moverSeguro(pdfTmp, pdfFinal);
            }
            // Once the files are moved, the ".part" paths no longer exist, so the list is emptied
            // to keep the finally block from touching them.
            temporales.clear();

            // Hashes are recomputed on the final files for the result and the audit. PDF is added
            // first, which fixes the order in the audit manifest.
            if (pdfFinal != null) {
                generados.add(new ArchivoGenerado(pdfFinal.toFile(), "PDF", hash.calcularSha256Archivo(pdfFinal.toFile())));
            }
            if (xlsxFinal != null) {
                generados.add(new ArchivoGenerado(xlsxFinal.toFile(), "XLSX", hash.calcularSha256Archivo(xlsxFinal.toFile())));
            }

            // The active forensic session, possibly null, is passed to the audit so its records
            // carry the session id and operating mode.
            SesionModoForense sesion = new ServicioTrazabilidadImportacionForense()
                    .obtenerSesionForenseActiva();
            registrarAuditoria(doc, generados, sesion);

            MonitorExportacionCentral.completar(
                    xlsxPorVolumen && !formato.incluyeXlsx()
                            ? "Detalle del viaje exportado con XLSX asociado por volumen."
                            : "Detalle del viaje exportado correctamente.");

            return new Resultado(doc, generados);

    } catch (InterruptedException ex) {
        // Cancellation arrives here from verificarCancelacion or from an interrupted call. The
        // thread's interrupt flag is set again before rethrowing so callers still see the
        // interruption.
        MonitorExportacionCentral.cancelarCompletado("Exportación del viaje cancelada.");
        Thread.currentThread().interrupt();
        throw ex;
    } catch (Exception ex) {

        // Another exception thrown after the user asked to cancel is reported as a cancellation,
        // not a failure. Otherwise the exception message goes to the monitor before it is
        // rethrown.
        if (MonitorExportacionCentral.isCancelacionSolicitada()) {
            MonitorExportacionCentral.cancelarCompletado("Exportación del viaje cancelada.");
        } else {
            MonitorExportacionCentral.fallar(ex.getMessage());
        }

        throw ex;

    } finally {

        // Deletion errors are swallowed so that cleanup never hides the exception that ended the
        // export.
        for (Path p : temporales) {
            try {
                Files.deleteIfExists(p);
            } catch (Exception ignored) {
            }
        }
    }
    }

    /**
     * Encodes the map as PNG bytes. The buffer starts at the larger of 8192 bytes and
     * width·height/8; for example, 800×600 gives 60000. ImageIO.write returns false when no PNG
     * writer exists, and that case is turned into an exception instead of an empty image.
     */
    private byte[] codificarMapaPng(BufferedImage mapa) throws Exception {
        if (mapa == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(8192, mapa.getWidth() * mapa.getHeight() / 8));
        if (!ImageIO.write(mapa, "png", out)) {
            throw new IllegalStateException("No se encontró un codificador PNG para el mapa del viaje.");
        }
        return out.toByteArray();
    }

    /**
     * Fills the document header from the request and then the rows from the database. Rows are
     * numbered 1..n only after sorting, so the numbers follow the final order and not the load
     * order.
     */
    private DocumentoDetalleViajeAnalitico construirDocumento(SolicitudEvidenciaCartograficaAnalitica solicitud) throws Exception {
        DocumentoDetalleViajeAnalitico d = new DocumentoDetalleViajeAnalitico();
        // The output id is "VIAJE-" plus the first 8 hex characters of a random UUID in upper
        // case. It changes on every export and is what the audit records call IdSalida.
        d.setIdDocumento("VIAJE-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());

        ConsultaReferenciasContextualesAnaliticas consultaConjunto = ContextoConsultaReferenciasSolicitud.obtener(solicitud);
        // Prefers the visible set id from the request's query context. Without a context it
        // derives the id from the source reference.
        String idConjunto = consultaConjunto == null ? normalizarIdConjuntoViaje(solicitud.getReferenciaOrigen())
                : consultaConjunto.getIdConjuntoVisible();
        d.setIdConjunto(idConjunto);
        d.setReferencia(solicitud.getReferenciaOrigen());
        d.setEntidades(solicitud.getEntidades());
        d.setCriterio(solicitud.getCriterio());
        d.setDescripcion(solicitud.getDescripcion());
        d.setPeriodo(formatearPeriodo(solicitud));
        d.setGenerado(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));

        List<RefOrdenada> refs = referenciasOrdenadasEntrada(solicitud);
        // The temp tables exist only on this connection, so they are created, filled and read
        // within the same try block.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            crearTemporales(con);
            cargarTemporales(con, refs);

            List<FilaOrdenable> filas = new ArrayList<>();
            cargarGeneral(con, filas);
            cargarOtras(con, filas);

            // Rows with a parseable time come first, in time order, and rows whose time could not
            // be parsed go last. Ties keep the order in which the references were supplied, and
            // after that the visible identity decides.
            filas.sort(Comparator
                    .comparing((FilaOrdenable f) -> f.momento, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparingInt(f -> f.secuenciaEntrada)
                    .thenComparing(f -> f.fila.getIdentidadVisible()));

            int sec = 1;
            for (FilaOrdenable f : filas) {
                f.fila.setSecuencia(sec++);
                d.agregarFila(f.fila);
            }
        }
        return d;
    }

    /**
     * Turns the request into an ordered, duplicate-free list of references, numbered from 0 in
     * order of first appearance. Record references come first, then loose event ids that were not
     * already present.
     */
    private List<RefOrdenada> referenciasOrdenadasEntrada(SolicitudEvidenciaCartograficaAnalitica solicitud) {
        List<RefOrdenada> out = new ArrayList<>();
        Set<Long> generales = new LinkedHashSet<>();
        Set<String> otras = new LinkedHashSet<>();
        int sec = 0;

        for (ReferenciaRegistroAnalitico r : solicitud.getReferenciasRegistros()) {
            if (r == null) {
                continue;
            }
            // A positive event id that is seen for the first time becomes a general reference. If
            // the event id is missing, not positive or already seen, the record is instead tried
            // as an other-source reference when both its source and record ids are present.
            if (r.getIdEvento() != null && r.getIdEvento() > 0 && generales.add(r.getIdEvento())) {
                out.add(RefOrdenada.general(r.getIdEvento(), sec++));
            } else if (r.getIdFuenteOtra() != null && r.getIdRegistroOtraFuente() != null) {
                // Other-source references are deduplicated on "source:record", so the same pair
                // appears once with the sequence of its first occurrence.
                String k = r.getIdFuenteOtra() + ":" + r.getIdRegistroOtraFuente();
                if (otras.add(k)) {
                    out.add(RefOrdenada.otra(r.getIdFuenteOtra(), r.getIdRegistroOtraFuente(), sec++));
                }
            }
        }

        // Identificadores de eventos sueltos de la solicitud, sin repetir los ya agregados.
        for (Integer id : solicitud.getIdsEventos()) {
            if (id != null && id > 0 && generales.add(id.longValue())) {
                out.add(RefOrdenada.general(id.longValue(), sec++));
            }
        }
        return out;
    }

    /**
     * Drops any previous copies first, so a connection that is reused starts from empty tables.
     * The primary keys allow one row per event and one per source/record pair.
     */
    private void crearTemporales(Connection con) throws Exception {
        try (Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS temp.tmp_viaje_general;");
            st.execute("DROP TABLE IF EXISTS temp.tmp_viaje_otras;");
            st.execute("CREATE TEMP TABLE tmp_viaje_general(id_evento INTEGER PRIMARY KEY,secuencia INTEGER NOT NULL);");
            st.execute("CREATE TEMP TABLE tmp_viaje_otras(id_fuente INTEGER NOT NULL,id_registro INTEGER NOT NULL,secuencia INTEGER NOT NULL,PRIMARY KEY(id_fuente,id_registro));");
        }
    }

    /**
     * Both statements are batched and run after the loop. INSERT OR IGNORE keeps the first row for
     * a repeated key, and so its sequence. Cancellation is checked for each reference, so a large
     * list can be stopped before any SQL runs.
     */
    private void cargarTemporales(Connection con, List<RefOrdenada> refs) throws Exception {
        try (PreparedStatement g = con.prepareStatement(
                "INSERT OR IGNORE INTO tmp_viaje_general(id_evento,secuencia) VALUES(?,?)");
             PreparedStatement o = con.prepareStatement(
                     "INSERT OR IGNORE INTO tmp_viaje_otras(id_fuente,id_registro,secuencia) VALUES(?,?,?)")) {
            for (RefOrdenada r : refs) {
                verificarCancelacion();
                if (r.idEvento != null) {
                    g.setLong(1, r.idEvento);
                    g.setInt(2, r.secuencia);
                    g.addBatch();
                } else {
                    o.setLong(1, r.idFuente);
                    o.setLong(2, r.idRegistro);
                    o.setInt(3, r.secuencia);
                    o.addBatch();
                }
            }
            g.executeBatch();
            o.executeBatch();
        }
    }

    /**
     * Loads one row per referenced event that exists in eventos_celda, with the input sequence
     * taken from the temp table. The start time is parsed for sorting; when parsing fails the row
     * has no time and sorts last.
     */
    private void cargarGeneral(Connection con, List<FilaOrdenable> out) throws Exception {
        String sql = "SELECT t.secuencia,e.id_evento,e.orden,e.inicio,e.fin,e.modo_operacion,e.origen,e.destino,"
                + "e.id_celda,e.calle,e.nro,e.localidad,e.provincia,e.latitud,e.longitud,e.azimut,"
                + "e.radio_cobertura,e.apertura "
                + "FROM tmp_viaje_general t JOIN eventos_celda e ON e.id_evento=t.id_evento";
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DocumentoDetalleViajeAnalitico.Fila f = new DocumentoDetalleViajeAnalitico.Fila();
                f.setOrigenDatos("GENERAL");
                f.setIdEvento(rs.getLong("id_evento"));
                f.setOrden(rs.getLong("orden"));
                f.setFechaHora(rs.getString("inicio"));
                f.setFin(rs.getString("fin"));
                f.setTipo(rs.getString("modo_operacion"));
                f.setNroAOrigen(rs.getString("origen"));
                f.setNroBDestino(rs.getString("destino"));
                // Every general row gets the same fixed source label, while other-source rows take
                // theirs from the source file.
                f.setFuente("LLAMADAS / SMS / GPRS");
                f.setCelda(rs.getString("id_celda"));
                f.setDireccionCelda(unirDireccion(rs.getString("calle"), rs.getString("nro")));
                f.setLocalidad(rs.getString("localidad"));
                f.setProvincia(rs.getString("provincia"));
                f.setLatitud(rs.getString("latitud"));
                f.setLongitud(rs.getString("longitud"));
                f.setAzimut(rs.getString("azimut"));
                f.setRadioCobertura(rs.getString("radio_cobertura"));
                f.setApertura(rs.getString("apertura"));
                out.add(new FilaOrdenable(f, rs.getInt("secuencia"),
                        NormalizadorFechaHora.intentarParsear(f.getFechaHora())));
            }
        }
    }

    /**
     * Loads the referenced other-source records together with their source metadata. A record
     * whose source is missing from otras_fuentes is left out by the inner join.
     */
    private void cargarOtras(Connection con, List<FilaOrdenable> out) throws Exception {
        String sql = "SELECT t.secuencia,r.id_fuente,r.id_registro,r.orden,r.fecha_hora,r.nro_a,r.nro_b,r.imsi,r.imei,"
                + "r.ip,r.tipo_trafico,r.celda,r.direccion_celda,r.localidad,r.provincia,r.latitud,r.longitud,"
                + "r.radio_cobertura,r.azimut,r.apertura_horizontal,r.datos_extra,f.tipo_fuente,f.nombre_archivo "
                + "FROM tmp_viaje_otras t "
                + "JOIN registros_otras_fuentes r ON r.id_fuente=t.id_fuente AND r.id_registro=t.id_registro "
                + "JOIN otras_fuentes f ON f.id_fuente=r.id_fuente";
        try (PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DocumentoDetalleViajeAnalitico.Fila f = new DocumentoDetalleViajeAnalitico.Fila();
                f.setOrigenDatos("OTRAS FUENTES");
                f.setIdFuente(rs.getLong("id_fuente"));
                f.setIdRegistro(rs.getLong("id_registro"));
                f.setOrden(rs.getLong("orden"));
                f.setFechaHora(rs.getString("fecha_hora"));
                f.setTipo(rs.getString("tipo_trafico"));
                f.setNroAOrigen(rs.getString("nro_a"));
                f.setNroBDestino(rs.getString("nro_b"));
                f.setImsi(rs.getString("imsi"));
                f.setImei(rs.getString("imei"));
                f.setIp(rs.getString("ip"));
                // The source label is the trimmed file name, or the source type when the name is
                // blank. If both are blank it stays empty.
                String fuente = limpio(rs.getString("nombre_archivo"));
                if (fuente.isEmpty()) {
                    fuente = limpio(rs.getString("tipo_fuente"));
                }
                f.setFuente(fuente);
                f.setCelda(rs.getString("celda"));
                f.setDireccionCelda(rs.getString("direccion_celda"));
                f.setLocalidad(rs.getString("localidad"));
                f.setProvincia(rs.getString("provincia"));
                f.setLatitud(rs.getString("latitud"));
                f.setLongitud(rs.getString("longitud"));
                f.setAzimut(rs.getString("azimut"));
                f.setRadioCobertura(rs.getString("radio_cobertura"));
                f.setApertura(rs.getString("apertura_horizontal"));
                f.setDatosAdicionales(rs.getString("datos_extra"));
                out.add(new FilaOrdenable(f, rs.getInt("secuencia"),
                        NormalizadorFechaHora.intentarParsear(f.getFechaHora())));
            }
        }
    }

    /**
     * Writes one summary audit record and then one record per file. Any failure is printed and
     * swallowed, so an audit problem never undoes files that were already exported.
     */
    private void registrarAuditoria(DocumentoDetalleViajeAnalitico d,
                                    List<ArchivoGenerado> archivos,
                                    SesionModoForense sesion) {
        try {
            String fecha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

            // The manifest is "<id>|PDF|<hash>|XLSX|<hash>" in the order of the files. Its SHA-256
            // becomes HashConjunto, which ties the id to the exact set of files.
            StringBuilder manifiesto = new StringBuilder(d.getIdDocumento());
            for (ArchivoGenerado a : archivos) {
                manifiesto.append('|').append(a.tipo).append('|').append(a.sha256);
            }
            String hashConjunto = hash.calcularSha256Texto(manifiesto.toString());

            RegistroAuditoria r = baseAuditoria(fecha, sesion);
            r.setAccion("EXPORTAR_DETALLE_VIAJE_ANALITICO");

            StringBuilder detalle = new StringBuilder();
            detalle.append("IdSalida=").append(d.getIdDocumento())
                    .append(" | Referencia=").append(d.getReferencia())
                    .append(" | Periodo=").append(d.getPeriodo())
                    .append(" | Eventos=").append(d.getCantidadEventos())
                    .append(" | HashConjunto=").append(hashConjunto);

            if (sesion != null) {
                detalle.append(" | SesionForense=").append(sesion.getIdSesion())
                        .append(" | UUIDSesion=").append(limpio(sesion.getUuidSesion()));
            }

            for (ArchivoGenerado a : archivos) {
                detalle.append(" | Archivo=").append(a.archivo.getAbsolutePath())
                        .append(" | Tipo=").append(a.tipo)
                        .append(" | SHA-256=").append(a.sha256);
            }

            r.setDetalle(detalle.toString());
            r.setCantidadRegistros(d.getCantidadEventos());
            r.setHashOperacionForense(hashConjunto);
            auditoria.insertar(r);

            // Each per-file record takes that file's own SHA-256 as its forensic hash and its size
            // as read from disk at this moment.
            for (ArchivoGenerado a : archivos) {
                RegistroAuditoria item = baseAuditoria(fecha, sesion);
                item.setAccion("SALIDA_VIAJE_ANALITICO_ARCHIVO");
                item.setDetalle("IdSalida=" + d.getIdDocumento()
                        + " | IdConjunto=" + d.getIdConjunto()
                        + " | Tipo=" + a.tipo
                        + " | Archivo=" + a.archivo.getAbsolutePath()
                        + " | Tamano=" + a.archivo.length()
                        + " | SHA-256=" + a.sha256
                        + " | Eventos=" + d.getCantidadEventos());
                item.setCantidadRegistros(d.getCantidadEventos());
                item.setHashOperacionForense(a.sha256);
                auditoria.insertar(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shared fields for every audit record of one export, which all carry the same timestamp. The
     * operating mode comes from the session when it is not blank and is "ANALISIS" otherwise.
     */
    private RegistroAuditoria baseAuditoria(String fecha, SesionModoForense sesion) {
        RegistroAuditoria r = new RegistroAuditoria();
        r.setFechaHora(fecha);
        r.setModulo("ANALISIS");
        r.setUsuarioSistema(System.getProperty("user.name", "No identificado"));
        r.setEquipo(equipo());
        r.setModoOperacion(sesion != null && !limpio(sesion.getModoOperacion()).isEmpty()
            ? sesion.getModoOperacion() : "ANALISIS");
        r.setModoForenseActivo(sesion != null);
        r.setIdSesionForense(sesion == null ? null : sesion.getIdSesion());
        return r;
    }

    /**
     * Removes a leading "VIAJE:" prefix in any case and trims the rest, so "viaje: 12" gives "12".
     * A null, blank or prefix-only reference gives "VIAJE-SIN-ID".
     */
    private static String normalizarIdConjuntoViaje(String referencia) {
        String ref = limpio(referencia);
        if (ref.regionMatches(true, 0, "VIAJE:", 0, 6)) {
            ref = ref.substring(6).trim();
        }
        if (ref.isEmpty()) {
            return "VIAJE-SIN-ID";
        }
        return ref;
    }

    /**
     * Formats the range as "dd/MM/yyyy HH:mm:ss — dd/MM/yyyy HH:mm:ss", with "—" in place of any
     * missing end.
     */
    private static String formatearPeriodo(SolicitudEvidenciaCartograficaAnalitica s) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        return (s.getDesde() == null ? "—" : s.getDesde().format(f))
                + " — "
                + (s.getHasta() == null ? "—" : s.getHasta().format(f));
    }

    private static long contarReferencias(SolicitudEvidenciaCartograficaAnalitica s) {
        return referenciasUnicas(s).size();
    }

    /**
     * Keys general references as "G:<id>" and other-source ones as "O:<source>:<record>". A
     * record's event id and a loose id with the same value give the same key and are counted once.
     * Unlike referenciasOrdenadasEntrada, this accepts a record's event id without checking that
     * it is positive.
     */
    private static Set<String> referenciasUnicas(SolicitudEvidenciaCartograficaAnalitica s) {
        Set<String> out = new LinkedHashSet<>();
        for (ReferenciaRegistroAnalitico r : s.getReferenciasRegistros()) {
            if (r == null) {
                continue;
            }
            if (r.getIdEvento() != null) {
                out.add("G:" + r.getIdEvento());
            } else if (r.getIdFuenteOtra() != null && r.getIdRegistroOtraFuente() != null) {
                out.add("O:" + r.getIdFuenteOtra() + ":" + r.getIdRegistroOtraFuente());
            }
        }
        for (Integer id : s.getIdsEventos()) {
            if (id != null && id > 0) {
                out.add("G:" + id);
            }
        }
        return out;
    }

    /**
     * Joins street and number with a space and leaves out whichever part is blank, so ("Av. Sur",
     * "120") gives "Av. Sur 120" and (null, "120") gives "120".
     */
    private static String unirDireccion(String calle, String nro) {
        String a = limpio(calle);
        String b = limpio(nro);
        return a.isEmpty() ? b : b.isEmpty() ? a : a + " " + b;
    }

    private static String limpio(String v) {
        return v == null ? "" : v.trim();
    }

    private static Path temporal(Path finalPath) {
        return finalPath.resolveSibling(finalPath.getFileName().toString() + ".part");
    }

    /**
     * Tries an atomic replace first. On any exception it retries as a plain replace, so the move
     * still works on file systems that do not support atomic moves.
     */
    private static void moverSeguro(Path src, Path dst) throws Exception {
        try {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ex) {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Removes the text after the last dot, but only when that dot is not the first character:
     * "a.b.pdf" gives "a.b" and ".pdf" is kept as is. The result is an absolute path in the same
     * directory.
     */
    private static File quitarExtension(File f) {
        String n = f.getName();
        int p = n.lastIndexOf('.');
        if (p > 0) {
            n = n.substring(0, p);
        }
        File parent = f.getAbsoluteFile().getParentFile();
        return new File(parent == null ? new File(".") : parent, n);
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen are collapsed to "_", so
     * "Viaje 3/A" gives "Viaje_3_A". The name then gets the "BELDELOR_" prefix and a timestamp
     * suffix.
     */
    private static String nombreSugerido(SolicitudEvidenciaCartograficaAnalitica s) {
        String ref = limpio(s == null ? "" : s.getReferenciaOrigen()).replaceAll("[^A-Za-z0-9._-]+", "_");
        if (ref.isEmpty()) {
            ref = "Viaje";
        }
        return "BELDELOR_" + ref + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
    }

    /**
     * Falls back to "No identificado" when the local host name cannot be resolved, so audit
     * records always have a value.
     */
    private static String equipo() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            return "No identificado";
        }
    }


    /**
     * Turns both a thread interrupt and a cancellation requested through the monitor into
     * InterruptedException, which exportar handles as a cancellation.
     */
    private static void verificarCancelacion() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()
                || MonitorExportacionCentral.isCancelacionSolicitada()) {
            throw new InterruptedException("Exportación cancelada.");
        }
    }

    /**
     * One deduplicated input reference. The factories set either the event id or the source/record
     * pair, never both, and cargarTemporales relies on that to pick the table.
     */
    private static final class RefOrdenada {
        final Long idEvento;
        final Long idFuente;
        final Long idRegistro;
        final int secuencia;

        private RefOrdenada(Long e, Long f, Long r, int s) {
            idEvento = e;
            idFuente = f;
            idRegistro = r;
            secuencia = s;
        }

        static RefOrdenada general(long e, int s) {
            return new RefOrdenada(e, null, null, s);
        }

        static RefOrdenada otra(long f, long r, int s) {
            return new RefOrdenada(null, f, r, s);
        }
    }

    /**
     * A loaded row plus the two sort keys: the input sequence from the temp table and the parsed
     * time, which may be null.
     */
    private static final class FilaOrdenable {
        final DocumentoDetalleViajeAnalitico.Fila fila;
        final int secuenciaEntrada;
        final LocalDateTime momento;

        FilaOrdenable(DocumentoDetalleViajeAnalitico.Fila f, int s, LocalDateTime m) {
            fila = f;
            secuenciaEntrada = s;
            momento = m;
        }
    }
}

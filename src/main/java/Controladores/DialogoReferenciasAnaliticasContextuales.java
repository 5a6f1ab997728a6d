/*
 * Modeless Swing dialog that loads, on a background worker, a summary of the references behind one
 * analytical result and shows its bounded preview in a read-only table with context labels above
 * it. The `resumen` field is the shared state: it is written only in the load worker's `done()`,
 * and the map, original-sources and PDF handlers read it. Every action button starts disabled and
 * is enabled only after loading, from the summary's counts. The XLSX and PDF exports run on their
 * own workers and rebuild their data from `resultado` and `consulta`, not from the preview rows,
 * so they are not limited by `MAX_VISTA`.
 */
package Controladores;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.FilaReferenciaContextualAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResumenReferenciasContextualesAnaliticas;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;

import Servicios.NombreArchivoReferenciasContextuales;
import Servicios.ServicioExportacionContextoReferenciasAnaliticasPDF;
import Servicios.ServicioExportacionReferenciasContextualesAnaliticas;
import Servicios.ServicioReferenciasContextualesAnaliticas;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Tabla contextual navegable de las referencias que sustentan un resultado
 * analítico. Permite abrir el mapa de la misma selección y exportar ese
 * mismo contexto.
 */
public final class DialogoReferenciasAnaliticasContextuales extends JDialog {

    /** Máximo de filas mostradas en la vista previa; el XLSX conserva el subconjunto completo. */
    private static final int MAX_VISTA = 2000;
    /** Máximo de referencias geográficas enviadas al mapa. */
    private static final int MAX_MAPA = 400;
    /**
     * Formats timestamps as day/month/year with 24-hour time and seconds, both for the table's
     * date column and for the period label.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter
            .ofPattern("dd/MM/yyyy HH:mm:ss");

    /**
     * May be null; the export handlers then pass an empty analysis id to the file-name builder.
     */
    private final ResultadoAnalisisUnificado resultado;
    /**
     * `preparar` tolerates null here, falling back to a default title and a "—" criterion.
     */
    private final ConsultaReferenciasContextualesAnaliticas consulta;
    /**
     * Callback that opens the map; when null the map button is never enabled.
     */
    private final ManejadorMapa manejadorMapa;

    /**
     * Null until the load worker finishes, and it stays null if loading throws. It is assigned on
     * the event dispatch thread in `done()`, so handlers that read it on that thread see a
     * consistent value.
     */
    private ResumenReferenciasContextualesAnaliticas resumen;

    /**
     * The order matters: `initComponents` must create the labels, table and buttons before
     * `preparar` writes to them, and `setLocationRelativeTo` runs last so it centres the size
     * already computed by `pack()`.
     */
    public DialogoReferenciasAnaliticasContextuales(java.awt.Window parent,
            ResultadoAnalisisUnificado resultado,
            ConsultaReferenciasContextualesAnaliticas consulta,
            ManejadorMapa manejadorMapa) {
        // MODELESS keeps the parent window usable while the references load and while this dialog
        // stays open.
        super(parent, Dialog.ModalityType.MODELESS);
        this.resultado = resultado;
        this.consulta = consulta;
        this.manejadorMapa = manejadorMapa;
        initComponents();
        preparar();
        setLocationRelativeTo(parent);
    }

    /**
     * Builds and shows the dialog; because it is modeless, this returns right away instead of
     * blocking until the dialog closes.
     */
    public static void mostrar(java.awt.Window parent,
            ResultadoAnalisisUnificado resultado,
            ConsultaReferenciasContextualesAnaliticas consulta,
            ManejadorMapa manejadorMapa) {
        DialogoReferenciasAnaliticasContextuales dialogo =
                new DialogoReferenciasAnaliticasContextuales(parent, resultado,
                        consulta, manejadorMapa);
        dialogo.setVisible(true);
    }

    /**
     * Fills the header from the query, sets column widths, disables all actions and starts the
     * async load. For example, a query title "cell search" with visible set id "C-3" gives "CELL
     * SEARCH · C-3"; a blank or null set id leaves just "CELL SEARCH".
     */
    private void preparar() {
        // El título se muestra en mayúsculas; el identificador del conjunto
        // conserva su grafía original.
        String titulo = consulta == null || consulta.getTitulo().isEmpty()
                ? "REFERENCIAS DEL RESULTADO"
                : consulta.getTitulo().toUpperCase();
        // A null query gives an empty set id, and the check on the next line treats empty or
        // whitespace-only ids the same as null.
        String conjunto = consulta == null ? "" : consulta.getIdConjuntoVisible();
        lblTitulo.setText(conjunto == null || conjunto.trim().isEmpty()
                ? titulo : titulo + " · " + conjunto);
        lblCriterioValor.setText(consulta == null ? "—" : consulta.getCriterioVisible());
        configurarAnchosTablaReferencias();
        // The buttons are disabled before loading starts. The export handlers do not check
        // `resumen` themselves, so this keeps them unreachable until a summary with at least one
        // reference exists.
        btnMapa.setEnabled(false);
        btnFuentesOriginales.setEnabled(false);
        btnExportar.setEnabled(false);
        btnExportarPdf.setEnabled(false);
        lblEstado.setText("Recuperando únicamente las referencias de este resultado...");
        cargarAsync();
    }

    private void configurarAnchosTablaReferencias() {
        // Anchos iniciales de las columnas para que archivo original, hash y
        // fila de origen no queden truncados.
        int[] anchos = {
            95, 115, 145, 105, 105, 135, 135, 100, 130, 130,
            130, 130, 125, 220, 310, 90, 95
        };
        // There are 17 widths for the 17 columns declared in `initComponents`. Taking the minimum
        // stops an index error if the two ever differ; with 15 columns, for example, the last two
        // widths are simply ignored.
        int columnas = Math.min(anchos.length, tablaReferencias.getColumnModel().getColumnCount());
        for (int i = 0; i < columnas; i++) {
            tablaReferencias.getColumnModel().getColumn(i).setPreferredWidth(anchos[i]);
        }
    }

    /**
     * The service query runs off the event dispatch thread; `done()` then updates every label and
     * button on that thread. The limits 2000 and 400 are passed to the service, which uses them to
     * bound the preview list and the map reference list in the summary.
     */
    private void cargarAsync() {
        new SwingWorker<ResumenReferenciasContextualesAnaliticas, Void>() {
            @Override
            protected ResumenReferenciasContextualesAnaliticas doInBackground() {
                return new ServicioReferenciasContextualesAnaliticas()
                        .resumir(resultado, consulta, MAX_VISTA, MAX_MAPA);
            }

            @Override
            protected void done() {
                try {
                    // `get()` rethrows any exception from `doInBackground` wrapped in an
                    // ExecutionException, which is why the catch below unwraps the cause.
                    resumen = get();
                    cargarTabla();
                    // A null summary counts as zero references, so both export buttons stay
                    // disabled and the "not found" status is shown.
                    long total = resumen == null ? 0 : resumen.getTotal();
                    lblTotalValor.setText(String.valueOf(total));
                    lblRepositoriosValor.setText(resumen == null ? "—"
                            : "GENERAL: " + resumen.getGeneral()
                            + " · OTRAS FUENTES: " + resumen.getOtras());
                    lblPeriodoValor.setText(resumen == null ? "—"
                            : periodo(resumen));
                    lblGeografiaValor.setText(resumen == null ? "0"
                            : resumen.getConGeografia() + " registro(s) con geografía utilizable");
                    // The map needs all four conditions: a summary, a positive geography count, a
                    // non-empty map list and a handler to open it.
                    btnMapa.setEnabled(resumen != null
                            && resumen.getConGeografia() > 0
                            && !resumen.getReferenciasMapa().isEmpty()
                            && manejadorMapa != null);
                    // Original sources only make sense when some references come from the
                    // other-sources repository.
                    btnFuentesOriginales.setEnabled(resumen != null && resumen.getOtras() > 0);
                    btnExportar.setEnabled(total > 0);
                    btnExportarPdf.setEnabled(total > 0);
                    if (total == 0) {
                        lblEstado.setText("No se encontraron referencias para este resultado.");
                    } else {
                        // For example, with 650 geographic references, 650 > 400 picks the longer
                        // note saying the map is capped. The note text spells out 400, the value
                        // of `MAX_MAPA`.
                        String nota = resumen.getConGeografia() > MAX_MAPA
                                ? " El mapa utiliza hasta 400 referencias geográficas por legibilidad; el XLSX conserva el subconjunto completo."
                                : " El XLSX exporta el subconjunto completo.";
                        // The shown count is capped at the preview limit: with 3500 references the
                        // status reads "Mostrando 2000 de 3500 referencia(s)."; with 120 it reads
                        // "Mostrando 120 de 120".
                        lblEstado.setText("Mostrando " + Math.min(total, MAX_VISTA)
                                + " de " + total + " referencia(s)." + nota);
                    }
                } catch (Exception ex) {
                    // The cause is used when there is one (the usual ExecutionException case);
                    // otherwise the exception itself. The detail falls back to `toString()` when
                    // the message is null, so the dialog never shows "null".
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    lblEstado.setText("No se pudieron recuperar las referencias.");
                    JOptionPane.showMessageDialog(DialogoReferenciasAnaliticasContextuales.this,
                            "No se pudieron recuperar las referencias asociadas.\n\n"
                                    + "Detalle: " + (causa.getMessage() == null
                                    ? causa.toString() : causa.getMessage()),
                            "BELDELOR - Referencias", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Clearing the rows first lets a repeated call replace the contents instead of appending
     * duplicates. The values in each row must stay in the same order as the 17 column headers
     * defined in `initComponents`.
     */
    private void cargarTabla() {
        DefaultTableModel modelo = (DefaultTableModel) tablaReferencias.getModel();
        modelo.setRowCount(0);
        if (resumen == null) return;
        for (FilaReferenciaContextualAnalitica fila : resumen.getVistaPrevia()) {
            // Any origin other than OTRAS_FUENTES, including null, is shown as GENERAL. A null
            // timestamp becomes an empty cell instead of causing a format error.
            modelo.addRow(new Object[]{
                fila.getReferencia(),
                fila.getOrdenVisible(),
                fila.getMomento() == null ? "" : fila.getMomento().format(FMT),
                fila.getOrigen() == OrigenRegistroAnalitico.OTRAS_FUENTES ? "OTRAS FUENTES" : "GENERAL",
                fila.getTipo(),
                fila.getNumeroA(),
                fila.getNumeroB(),
                fila.getCelda(),
                fila.getLocalidad(),
                fila.getProvincia(),
                fila.getImei(),
                fila.getImsi(),
                fila.getIp(),
                fila.getArchivoOriginalGeneral(),
                fila.getSha256OriginalGeneral(),
                fila.getFilaOrigenVisible(),
                fila.getIdImportacionVisible()
            });
        }
    }

    /**
     * Builds "start — end" from the summary's first and last timestamps; either missing end is
     * shown as "sin fecha", e.g. "sin fecha — <last timestamp>" when only the last is known.
     */
    private String periodo(ResumenReferenciasContextualesAnaliticas datos) {
        String inicio = datos.getPrimera() == null ? "sin fecha" : datos.getPrimera().format(FMT);
        String fin = datos.getUltima() == null ? "sin fecha" : datos.getUltima().format(FMT);
        return inicio + " — " + fin;
    }

    /**
     * Builds an event-selection map request from the summary's already bounded map list and hands
     * it to the callback. With 650 geographic references, for example, the criterion gets " ·
     * Vista cartográfica acotada a 400 de 650 referencias con geografía" appended, and the
     * description gains a sentence pointing to the XLSX.
     */
    private void btnMapaActionPerformed(ActionEvent evt) {
        if (resumen == null || manejadorMapa == null || resumen.getReferenciasMapa().isEmpty()) return;
        SolicitudEvidenciaCartograficaAnalitica solicitud =
                new SolicitudEvidenciaCartograficaAnalitica();
        solicitud.setTipo(TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS);
        solicitud.setReferenciaOrigen("Referencias contextuales · " + consulta.getTitulo());
        String notaMapa = resumen.getConGeografia() > MAX_MAPA
                ? " · Vista cartográfica acotada a 400 de "
                + resumen.getConGeografia() + " referencias con geografía"
                : "";
        solicitud.setCriterio(consulta.getCriterioVisible() + notaMapa);
        solicitud.setDescripcion("Mapa construido exclusivamente con las referencias geográficas del resultado seleccionado."
                + (notaMapa.isEmpty() ? "" : " El detalle completo permanece disponible en la exportación XLSX contextual."));
        // The date range comes straight from the summary, so either bound may be null when the
        // references have no dates.
        solicitud.setDesde(resumen.getPrimera());
        solicitud.setHasta(resumen.getUltima());
        solicitud.agregarReferencias(resumen.getReferenciasMapa());
        manejadorMapa.abrir(solicitud);
    }

    /**
     * Offers a file name built from the analysis id and the query, then exports the complete
     * reference subset on a worker. Cancelling the chooser returns before any state changes.
     */
    private void btnExportarActionPerformed(ActionEvent evt) {
        JFileChooser selector = new JFileChooser();
        selector.setDialogTitle("Exportar referencias contextuales a XLSX");
        String base = NombreArchivoReferenciasContextuales.construir(
                resultado == null ? "" : resultado.getIdAnalisis(), consulta);
        selector.setSelectedFile(new File(base + ".xlsx"));
        if (selector.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        File destino = selector.getSelectedFile();
        // The button is disabled while the export runs, so a second click cannot start a parallel
        // export to the same target.
        btnExportar.setEnabled(false);
        lblEstado.setText("Exportando el subconjunto completo a XLSX...");
        new SwingWorker<ServicioExportacionReferenciasContextualesAnaliticas.Resultado, Void>() {
            @Override
            protected ServicioExportacionReferenciasContextualesAnaliticas.Resultado doInBackground() throws Exception {
                return new ServicioExportacionReferenciasContextualesAnaliticas()
                        .exportar(resultado, consulta, destino);
            }

            @Override
            protected void done() {
                // The button is re-enabled before `get()`, so it comes back after a failed export
                // as well as after a successful one.
                btnExportar.setEnabled(true);
                try {
                    ServicioExportacionReferenciasContextualesAnaliticas.Resultado exportado = get();
                    lblEstado.setText("XLSX exportado · " + exportado.getRegistros() + " referencia(s).");
                    JOptionPane.showMessageDialog(DialogoReferenciasAnaliticasContextuales.this,
                            "Referencias exportadas correctamente.\n\nArchivo: "
                                    + exportado.getArchivo().getAbsolutePath()
                                    + "\nRegistros: " + exportado.getRegistros()
                                    + "\nSHA-256: " + exportado.getSha256(),
                            "BELDELOR - Referencias", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    lblEstado.setText("No se pudo exportar el XLSX.");
                    JOptionPane.showMessageDialog(DialogoReferenciasAnaliticasContextuales.this,
                            "No se pudo exportar el XLSX de referencias.\n\nDetalle: "
                                    + (causa.getMessage() == null
                                    ? causa.toString() : causa.getMessage()),
                            "BELDELOR - Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Same flow as the XLSX export, but the service returns a PDF and, in some cases, an
     * associated XLSX with its own hash.
     */
    private void btnExportarPdfActionPerformed(ActionEvent evt) {
        JFileChooser selector = new JFileChooser();
        selector.setDialogTitle("Exportar contexto de referencias a PDF");
        String base = NombreArchivoReferenciasContextuales.construir(
                resultado == null ? "" : resultado.getIdAnalisis(), consulta);
        selector.setSelectedFile(new File(base + ".pdf"));
        if (selector.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        File destino = selector.getSelectedFile();
        btnExportarPdf.setEnabled(false);
        lblEstado.setText("Generando PDF documental del contexto...");
        new SwingWorker<ServicioExportacionContextoReferenciasAnaliticasPDF.Resultado, Void>() {
            @Override
            protected ServicioExportacionContextoReferenciasAnaliticasPDF.Resultado doInBackground()
                    throws Exception {
                return new ServicioExportacionContextoReferenciasAnaliticasPDF()
                        .exportar(resultado, consulta, destino);
            }

            @Override
            protected void done() {
                // This is re-enabled from the summary's total rather than unconditionally, which
                // matches the rule applied after loading: no summary or zero references keeps it
                // disabled.
                btnExportarPdf.setEnabled(resumen != null && resumen.getTotal() > 0);
                try {
                    ServicioExportacionContextoReferenciasAnaliticasPDF.Resultado exportado = get();
                    // The service result says whether the PDF is synthetic; in that case the
                    // status line names both the PDF and the exhaustive XLSX.
                    lblEstado.setText(exportado.isPdfSintetico()
                            ? "PDF sintético + XLSX exhaustivo · " + exportado.getReferencias()
                            + " referencia(s)."
                            : "PDF contextual exportado · " + exportado.getReferencias()
                            + " referencia(s) documentadas.");
                    // The extra paragraph appears only when the service reports an associated
                    // XLSX. Its wording cites the 60-reference threshold, but the decision itself
                    // comes from `tieneXlsxAsociado()`.
                    String complementoXlsx = exportado.tieneXlsxAsociado()
                            ? "\n\nPor superar 60 referencias se generó obligatoriamente el XLSX exhaustivo:\n"
                            + exportado.getArchivoXlsx().getAbsolutePath()
                            + "\nSHA-256 XLSX: " + exportado.getSha256Xlsx()
                            : "";
                    JOptionPane.showMessageDialog(DialogoReferenciasAnaliticasContextuales.this,
                            "Contexto documental exportado correctamente.\n\nArchivo: "
                                    + exportado.getArchivo().getAbsolutePath()
                                    + "\nReferencias del contexto: " + exportado.getReferencias()
                                    + "\nSHA-256 PDF: " + exportado.getSha256()
                                    + complementoXlsx,
                            "BELDELOR - Referencias",
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    Throwable causa = ex.getCause() == null ? ex : ex.getCause();
                    lblEstado.setText("No se pudo exportar el PDF contextual.");
                    JOptionPane.showMessageDialog(DialogoReferenciasAnaliticasContextuales.this,
                            "No se pudo exportar el PDF de contexto.\n\nDetalle: "
                                    + (causa.getMessage() == null
                                    ? causa.toString() : causa.getMessage()),
                            "BELDELOR - Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * The guard repeats the condition used to enable the button.
     */
    private void btnFuentesOriginalesActionPerformed(ActionEvent evt) {
        if (resumen == null || resumen.getOtras() <= 0) return;
        DialogoFuentesOriginalesContextuales.mostrar(this, resultado, consulta);
    }

    /**
     * Same effect as closing the window, given DISPOSE_ON_CLOSE: the dialog releases its native
     * resources. Workers still running will still run their `done()` on the disposed dialog's
     * components.
     */
    private void btnCerrarActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * Creates and lays out the header, context panel, reference table and action bar with
     * GroupLayout. It must run before any method that touches these fields, and it ends with
     * `pack()`.
     */
    private void initComponents() {
        panelCabecera = new JPanel();
        lblTitulo = new JLabel();
        lblSubtitulo = new JLabel();
        panelResumen = new JPanel();
        lblCriterio = new JLabel();
        lblCriterioValor = new JLabel();
        lblTotal = new JLabel();
        lblTotalValor = new JLabel();
        lblRepositorios = new JLabel();
        lblRepositoriosValor = new JLabel();
        lblPeriodo = new JLabel();
        lblPeriodoValor = new JLabel();
        lblGeografia = new JLabel();
        lblGeografiaValor = new JLabel();
        scrollTabla = new JScrollPane();
        tablaReferencias = new JTable();
        panelAcciones = new JPanel();
        lblEstado = new JLabel();
        btnMapa = new JButton();
        btnFuentesOriginales = new JButton();
        btnExportar = new JButton();
        btnExportarPdf = new JButton();
        btnCerrar = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("BELDELOR - Referencias del resultado");
        setMinimumSize(new Dimension(1080, 650));
        setPreferredSize(new Dimension(1280, 760));

        // In the Font constructor, style 1 is Font.BOLD and 0 is Font.PLAIN.
        lblTitulo.setFont(new Font("Arial", 1, 16));
        lblTitulo.setText("REFERENCIAS DEL RESULTADO");

        lblSubtitulo.setFont(new Font("Arial", 0, 11));
        lblSubtitulo.setText("Sólo se muestran los registros que fundamentan la selección analítica. La tabla no modifica la Base de Datos.");

        GroupLayout panelCabeceraLayout = new GroupLayout(panelCabecera);
        panelCabecera.setLayout(panelCabeceraLayout);
        panelCabeceraLayout.setHorizontalGroup(
            panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelCabeceraLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblTitulo)
                    .addComponent(lblSubtitulo))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelCabeceraLayout.setVerticalGroup(
            panelCabeceraLayout.createSequentialGroup()
            .addContainerGap()
            .addComponent(lblTitulo)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(lblSubtitulo)
            .addContainerGap()
        );

        panelResumen.setBorder(BorderFactory.createTitledBorder("CONTEXTO"));

        lblCriterio.setFont(new Font("Arial", 1, 11));
        lblCriterio.setText("Criterio:");
        lblCriterioValor.setFont(new Font("Arial", 0, 11));
        // These placeholders are what the user sees while loading; `cargarAsync` replaces them
        // when it succeeds.
        lblCriterioValor.setText("—");

        lblTotal.setFont(new Font("Arial", 1, 11));
        lblTotal.setText("Referencias:");
        lblTotalValor.setText("0");

        lblRepositorios.setFont(new Font("Arial", 1, 11));
        lblRepositorios.setText("Repositorios:");
        lblRepositoriosValor.setText("—");

        lblPeriodo.setFont(new Font("Arial", 1, 11));
        lblPeriodo.setText("Período:");
        lblPeriodoValor.setText("—");

        lblGeografia.setFont(new Font("Arial", 1, 11));
        lblGeografia.setText("Geografía:");
        lblGeografiaValor.setText("—");

        GroupLayout layoutResumen = new GroupLayout(panelResumen);
        panelResumen.setLayout(layoutResumen);
        // Two label/value column pairs: criterion, total and period on the left; repositories and
        // geography on the right. The value columns start at 520 and 320 pixels and may grow to
        // Short.MAX_VALUE, so long criteria take the extra width.
        layoutResumen.setHorizontalGroup(
            layoutResumen.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layoutResumen.createSequentialGroup()
                .addContainerGap()
                .addGroup(layoutResumen.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblCriterio)
                    .addComponent(lblTotal)
                    .addComponent(lblPeriodo))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layoutResumen.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblCriterioValor, 0, 520, Short.MAX_VALUE)
                    .addComponent(lblTotalValor)
                    .addComponent(lblPeriodoValor))
                .addGap(24)
                .addGroup(layoutResumen.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblRepositorios)
                    .addComponent(lblGeografia))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layoutResumen.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblRepositoriosValor, 0, 320, Short.MAX_VALUE)
                    .addComponent(lblGeografiaValor, 0, 320, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Three baseline-aligned rows; the period row has no right-hand pair.
        layoutResumen.setVerticalGroup(
            layoutResumen.createSequentialGroup()
            .addGroup(layoutResumen.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblCriterio)
                .addComponent(lblCriterioValor)
                .addComponent(lblRepositorios)
                .addComponent(lblRepositoriosValor))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layoutResumen.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblTotal)
                .addComponent(lblTotalValor)
                .addComponent(lblGeografia)
                .addComponent(lblGeografiaValor))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layoutResumen.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblPeriodo)
                .addComponent(lblPeriodoValor))
            .addContainerGap()
        );

        // The column order here is the contract for the row arrays built in `cargarTabla`; adding
        // or moving a column means changing both places and the width array.
        tablaReferencias.setModel(new DefaultTableModel(
            new Object[][] {},
            new String[] {
                "Referencia", "Ord. / Localizador", "Fecha / hora",
                "Repositorio", "Tipo",
                "Origen / Nro. A", "Destino / Nro. B", "Celda", "Localidad",
                "Provincia", "IMEI", "IMSI", "IP",
                "Archivo original GENERAL", "SHA-256 original GENERAL",
                "Fila / registro origen", "ID importación"
            }
        ) {
            // Returning false for every cell makes the table display-only; the data can change
            // only through `cargarTabla`.
            @Override
            public boolean isCellEditable(int fila, int columna) {
                return false;
            }
        });
        // The automatic sorter reorders only the view. Any future code that maps a selected row
        // back to the model must convert view indexes with `convertRowIndexToModel`.
        tablaReferencias.setAutoCreateRowSorter(true);
        // With auto-resize off, the preferred widths set in `configurarAnchosTablaReferencias` are
        // kept as they are, and the scroll pane shows a horizontal scrollbar instead of squeezing
        // the 17 columns.
        tablaReferencias.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        scrollTabla.setViewportView(tablaReferencias);

        lblEstado.setText("Preparando referencias...");

        btnMapa.setText("VER / EXPORTAR MAPA");
        btnMapa.setToolTipText("Abre únicamente las referencias geográficas de este resultado. Desde el mapa puede exportarlas como PNG, PDF, KMZ y/o XLSX con trazabilidad forense cuando corresponda.");
        // Each button is wired to its handler by method reference; the handlers run on the event
        // dispatch thread.
        btnMapa.addActionListener(this::btnMapaActionPerformed);

        btnFuentesOriginales.setText("FUENTES ORIGINALES");
        btnFuentesOriginales.setToolTipText("Muestra la equivalencia OF-n con el archivo original, su hash y el rango de registros del contexto.");
        btnFuentesOriginales.addActionListener(this::btnFuentesOriginalesActionPerformed);

        btnExportar.setText("EXPORTAR XLSX");
        btnExportar.addActionListener(this::btnExportarActionPerformed);

        btnExportarPdf.setText("EXPORTAR PDF");
        btnExportarPdf.setToolTipText("Genera un PDF documental sintético del contexto y conserva la identidad persistente de las referencias.");
        btnExportarPdf.addActionListener(this::btnExportarPdfActionPerformed);

        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(this::btnCerrarActionPerformed);

        GroupLayout layoutAcciones = new GroupLayout(panelAcciones);
        panelAcciones.setLayout(layoutAcciones);
        // The status label takes all the spare width (maximum Short.MAX_VALUE), which pushes the
        // buttons to the right edge in a fixed order.
        layoutAcciones.setHorizontalGroup(
            layoutAcciones.createSequentialGroup()
            .addComponent(lblEstado, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGap(12)
            .addComponent(btnMapa)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(btnFuentesOriginales)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(btnExportar)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(btnExportarPdf)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(btnCerrar)
        );
        layoutAcciones.setVerticalGroup(
            layoutAcciones.createParallelGroup(GroupLayout.Alignment.BASELINE)
            .addComponent(lblEstado)
            .addComponent(btnMapa)
            .addComponent(btnFuentesOriginales)
            .addComponent(btnExportar)
            .addComponent(btnExportarPdf)
            .addComponent(btnCerrar)
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(panelCabecera, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelResumen, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(scrollTabla, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelAcciones, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Only the table's scroll pane stretches vertically (preferred 520, up to
        // Short.MAX_VALUE). The header, context and action panels stay at their preferred heights,
        // the action bar at 34.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addComponent(panelCabecera, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(panelResumen, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(scrollTabla, 0, 520, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(panelAcciones, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
            .addContainerGap()
        );

        // `pack()` sizes the dialog from the preferred sizes, bounded below by the 1080 by 650
        // minimum.
        pack();
    }

    // Variables declaration
    private JButton btnCerrar;
    private JButton btnExportar;
    private JButton btnExportarPdf;
    private JButton btnFuentesOriginales;
    private JButton btnMapa;
    private JLabel lblCriterio;
    private JLabel lblCriterioValor;
    /**
     * Status line shared by the load worker and both export workers; when several finish close
     * together, the last `done()` to run sets the text.
     */
    private JLabel lblEstado;
    private JLabel lblGeografia;
    private JLabel lblGeografiaValor;
    private JLabel lblPeriodo;
    private JLabel lblPeriodoValor;
    private JLabel lblRepositorios;
    private JLabel lblRepositoriosValor;
    private JLabel lblSubtitulo;
    private JLabel lblTitulo;
    private JLabel lblTotal;
    private JLabel lblTotalValor;
    private JPanel panelAcciones;
    private JPanel panelCabecera;
    private JPanel panelResumen;
    private JScrollPane scrollTabla;
    private JTable tablaReferencias;
    // End of variables declaration

    @FunctionalInterface
    public interface ManejadorMapa {
        /**
         * Receives the fully built request; it is called only from the map button handler, on the
         * event dispatch thread, and as a single-method interface it can be given as a lambda.
         */
        void abrir(SolicitudEvidenciaCartograficaAnalitica solicitud);
    }
}

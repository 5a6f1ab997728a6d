/*
 * Reads application source and form files as UTF-8 text and asserts that they contain specific
 * identifiers and literal strings, plus one that must be absent. The checks cover the multi-term
 * search controls of the relational network, the visualization parameters printed by its PDF
 * export, and how set IDs reach PDF, XLSX, file names, trip detail and map exports. localizarRaiz
 * runs first because every check resolves its paths against the directory it returns. The five
 * checks run in a fixed order, and the first failure throws AssertionError, so later checks do not
 * run.
 */
package Testing.Redes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Prueba_008_ContextoVisualIdsConjuntoRedRelacion_V751 {

    private Prueba_008_ContextoVisualIdsConjuntoRedRelacion_V751() {}

    public static void main(String[] args) throws Exception {
        Path raiz = localizarRaiz();
        buscadorMultipleRedRelacional(raiz);
        parametrosVisualesDocumentados(raiz);
        idConjuntoRedRelacionalEnProductos(raiz);
        idViajeNativoEnReferenciasContextuales(raiz);
        idConjuntoEnDetalleViajeYMapa(raiz);
        System.out.println("BELDELOR 7.5.1 PARTE 15BP - CONTEXTO RED / IDS DE CONJUNTO: OK 5/5");
    }

    /**
     * Needs the search field, mode combo, highlight and clear buttons in the screen code and form,
     * and the busqueda and buscarTodas fields in the configuration. The search service must carry
     * its no-filtering text. The one negative condition is that the network service must not
     * contain filtrarPorBusquedaComponentes. All matches are literal substrings, so even
     * reformatting a matched line, such as the setText call, breaks the check.
     */
    private static void buscadorMultipleRedRelacional(Path raiz) throws Exception {
        // A missing file makes Files.readAllBytes throw NoSuchFileException, which ends the run
        // before any AssertionError message is produced.
        String java = leer(raiz.resolve("BELDELOR/Pantalla_Principal.java"));
        String form = leer(raiz.resolve("BELDELOR/Pantalla_Principal.form"));
        String servicio = leer(raiz.resolve("Servicios/ServicioRedRelacionalIntegradaVisual.java"));
        String buscador = leer(raiz.resolve("Servicios/ServicioBusquedaRedRelacionalVisual.java"));
        String cfg = leer(raiz.resolve("Modelo/Analisis/ConfiguracionRedRelacionalVisual.java"));
        verificar(java.contains("txtBuscarRedRelacionesAnalisis")
                        && java.contains("cmbBuscarModoRedRelacionesAnalisis")
                        && java.contains("btnBuscarRedRelacionesAnalisis")
                        && java.contains("btnLimpiarBusquedaRedRelacionesAnalisis")
                        && java.contains("btnBuscarRedRelacionesAnalisis.setText(\"RESALTAR\")")
                        && form.contains("Buscar varios:")
                        && form.contains("Cualquiera")
                        && form.contains("value=\"RESALTAR\"")
                        && cfg.contains("private String busqueda")
                        && cfg.contains("private boolean buscarTodas")
                        && !servicio.contains("filtrarPorBusquedaComponentes")
                        && buscador.contains("No filtra")
                        && buscador.contains("no se aplica una selección parcial"),
                "Red Relacional debe ofrecer Buscar varios con Todas/Cualquiera como resaltado contextual, sin recortar componentes ni recalcular.");
    }

    /**
     * The PDF exporter must print the section title and the five labels. The controller must call
     * the four visual setters on a variable named d.
     */
    private static void parametrosVisualesDocumentados(Path raiz) throws Exception {
        String pdf = leer(raiz.resolve("Herramientas/ExportadorPdfRedRelacionalVisual.java"));
        String ctl = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));
        verificar(pdf.contains("PARÁMETROS DE VISUALIZACIÓN / ALCANCE")
                        && pdf.contains("Vista: ")
                        && pdf.contains("Mín. eventos: ")
                        && pdf.contains("Máx. contactos: ")
                        && pdf.contains("Mostrar nexos: ")
                        && pdf.contains("Buscar varios: ")
                        && pdf.contains("realiza una nueva consulta a la base de datos")
                        && ctl.contains("d.setVistaVisual")
                        && ctl.contains("d.setMinimoEventosVisual")
                        && ctl.contains("d.setMaximoContactosVisual")
                        && ctl.contains("d.setMostrarNexosVisual"),
                "El PDF de Red Relacional debe explicar la configuración exacta que produjo el gráfico.");
    }

    /**
     * The escaped quote in "RED_RELACIONAL_\" + idConjuntoRed" matches the closing quote of the
     * string literal followed by the concatenation, as it appears in the controller source.
     */
    private static void idConjuntoRedRelacionalEnProductos(Path raiz) throws Exception {
        String ctl = leer(raiz.resolve("Controladores/ControladorAnalisis.java"));
        String pdf = leer(raiz.resolve("Herramientas/ExportadorPdfRedRelacionalVisual.java"));
        String xlsx = leer(raiz.resolve("Servicios/GeneradorFundamentoRedRelacionalXLSX.java"));
        verificar(ctl.contains("private String idConjuntoRedRelacionalActual()")
                        && ctl.contains("RED-REL-")
                        && ctl.contains("d.setIdConjunto(idConjunto)")
                        && ctl.contains("RED_RELACIONAL_\" + idConjuntoRed")
                        && pdf.contains("ID_CONJUNTO")
                        && pdf.contains("ID conjunto")
                        && xlsx.contains("ID del conjunto representado")
                        && xlsx.contains("ContextoDocumento contexto"),
                "PDF/XLSX/archivos de Red Relacional deben conservar el mismo ID del conjunto visual.");
    }

    /**
     * The spatial service must pass viaje.getIdViaje() into conIdConjunto. The file-name class
     * must join idConjunto and titulo with an underscore.
     */
    private static void idViajeNativoEnReferenciasContextuales(Path raiz) throws Exception {
        String consulta = leer(raiz.resolve("Modelo/Analisis/ConsultaReferenciasContextualesAnaliticas.java"));
        String espacial = leer(raiz.resolve("Servicios/ServicioAnalisisEspacialMovilidadUnificado.java"));
        String pdf = leer(raiz.resolve("Servicios/ServicioExportacionContextoReferenciasAnaliticasPDF.java"));
        String xlsx = leer(raiz.resolve("Servicios/ServicioExportacionReferenciasContextualesAnaliticas.java"));
        String nombre = leer(raiz.resolve("Servicios/NombreArchivoReferenciasContextuales.java"));
        verificar(consulta.contains("conIdConjunto(String id)")
                        && consulta.contains("getIdConjuntoVisible()")
                        && espacial.contains("consultaViaje.conIdConjunto(viaje.getIdViaje())")
                        && pdf.contains("new Campo(\"ID del conjunto\"")
                        && xlsx.contains("\"ID del conjunto\", consulta.getIdConjuntoVisible()")
                        && nombre.contains("idConjunto + \"_\" + titulo"),
                "VIAJE-U-xxxx y demás IDs nativos deben propagarse a PDF/XLSX/nombre de referencias.");
    }

    /**
     * Both map checks require the ID to come from idConjuntoSolicitud(solicitud): once as a PDF
     * field and once inside a text string.
     */
    private static void idConjuntoEnDetalleViajeYMapa(Path raiz) throws Exception {
        String doc = leer(raiz.resolve("Modelo/DocumentoDetalleViajeAnalitico.java"));
        String viajePdf = leer(raiz.resolve("Servicios/GeneradorDetalleViajeAnaliticoPDF.java"));
        String viajeXlsx = leer(raiz.resolve("Servicios/GeneradorDetalleViajeAnaliticoXLSX.java"));
        String mapa = leer(raiz.resolve("Servicios/ServicioExportacionMapaAnaliticoContextual.java"));
        verificar(doc.contains("private String idConjunto")
                        && viajePdf.contains("\"ID del conjunto:\", d.getIdConjunto()")
                        && viajePdf.contains("ID_CONJUNTO")
                        && viajeXlsx.contains("ID del conjunto representado")
                        && mapa.contains("new CampoPdf(\"ID del conjunto\", idConjuntoSolicitud(solicitud))")
                        && mapa.contains("ID conjunto=\" + idConjuntoSolicitud(solicitud)"),
                "Las exportaciones de viaje/mapa que representan un conjunto deben exponer su ID explícitamente.");
    }

    /**
     * Checks the current directory and at most 7 ancestors, 8 directories in all. The root is the
     * first one that holds BELDELOR/Pantalla_Principal.form. Stops early when a directory has no
     * parent.
     */
    private static Path localizarRaiz() {
        // An empty path resolves against the working directory. normalize removes "." and ".."
        // segments, so getParent climbs through real ancestors.
        Path p = Paths.get("").toAbsolutePath().normalize();
        for (int i = 0; i < 8 && p != null; i++, p = p.getParent()) {
            if (Files.isRegularFile(p.resolve("BELDELOR/Pantalla_Principal.form"))) {
                return p;
            }
        }
        throw new IllegalStateException("No se encontró la raíz de BELDELOR.");
    }

    /**
     * Decoding as UTF-8 is what lets accented literals such as "PARÁMETROS" and "Máx." match,
     * provided the source files are stored in that encoding.
     */
    private static String leer(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) {
            throw new AssertionError(mensaje);
        }
    }
}

/*
 * Checks the visual theme of the OTRAS FUENTES tables in two phases. First it builds an in-memory
 * JTable, applies EstiloTablaOtrasFuentes and reads selection, grid and row colours back through
 * prepareRenderer. Then it locates the source root and checks literal fragments in the panel
 * source, its .form and the compatibility controller. verificar throws AssertionError on the first
 * mismatch, so the closing line, whose 5/5 is fixed text, prints only after every probe passes.
 */
package Testing.Importacion;

import Herramientas.EstiloTablaOtrasFuentes;

import java.awt.Color;
import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * BELDELOR 7.5.1 - Parte 15S.
 *
 * Valida el tema visual del módulo OTRAS FUENTES:
 *  1. Selección celeste visible.
 *  2. Rejilla clara y fila alterna muy suave.
 *  3. Panel de fuente seleccionada multilínea-ready.
 *  4. Contrato visual del .form y compatibilidad histórica.
 */
public final class Prueba_023_TemaVisualOtrasFuentes_V751 {

    private Prueba_023_TemaVisualOtrasFuentes_V751() { }

    public static void main(String[] args) throws Exception {
        probarTemaFilas();
        Path raiz = localizarRaiz();
        probarPanelOtrasFuentes(raiz);
        probarForm(raiz);
        probarCompatibilidad(raiz);
        probarSinCambiosIdentidad(raiz);
        System.out.println("BELDELOR 7.5.1 PARTE 15S - TEMA VISUAL OTRAS FUENTES: OK 5/5");
    }

    private static void probarTemaFilas() {
        // Two rows are enough to get both an even and an odd index and compare the alternating
        // backgrounds.
        JTable tabla = new JTable(new DefaultTableModel(
                new Object[][] {{"OF-197"}, {"OF-196"}}, new Object[] {"Referencia OF"}));
        EstiloTablaOtrasFuentes.aplicar(tabla);

        verificar(tabla.getSelectionBackground().equals(new Color(220, 238, 255)),
                "La selección debe ser celeste claro.");
        verificar(tabla.getGridColor().equals(new Color(235, 238, 241)),
                "La rejilla debe ser muy clara.");

        // prepareRenderer returns the component configured for that cell; nothing is selected yet,
        // so these backgrounds show only the row alternation.
        Color fondoFila0 = tabla.prepareRenderer(tabla.getCellRenderer(0, 0), 0, 0).getBackground();
        Color fondoFila1 = tabla.prepareRenderer(tabla.getCellRenderer(1, 0), 1, 0).getBackground();

        verificar(fondoFila0.equals(new Color(255, 255, 255)),
                "La fila par debe ser blanca.");
        verificar(fondoFila1.equals(new Color(248, 249, 250)),
                "La fila impar debe ser gris muy claro.");

        // Selecting row 0 and rendering again checks that the selection colour overrides the white
        // that row 0 would otherwise get.
        tabla.setRowSelectionInterval(0, 0);
        Component seleccion = tabla.prepareRenderer(tabla.getCellRenderer(0, 0), 0, 0);
        verificar(seleccion.getBackground().equals(new Color(220, 238, 255)),
                "La fila seleccionada debe conservar el celeste aunque el renderer alterne filas.");
    }

    private static void probarPanelOtrasFuentes(Path raiz) throws Exception {
        String java = leer(raiz.resolve("PelbeVel/PanelOtrasFuentes.java"));
        verificar(java.contains("EstiloTablaOtrasFuentes.aplicar(tablaFuentes)")
                        && java.contains("EstiloTablaOtrasFuentes.aplicar(tablaRegistros)"),
                "Las tablas superior e inferior deben usar el mismo tema visual.");
        verificar(java.contains("<br><b>Criterio:</b>")
                        && java.contains("<br><b>Solicitud:</b>")
                        && java.contains("setToolTipText("),
                "La descripción de FUENTE SELECCIONADA debe distribuirse en varias líneas y conservar tooltip completo.");
    }

    private static void probarForm(Path raiz) throws Exception {
        String form = leer(raiz.resolve("PelbeVel/PanelOtrasFuentes.form"));
        // The layout fragment must match the XML attribute text exactly, including spacing and
        // attribute order.
        verificar(form.contains("id=\"lblDetalleFuente\" min=\"-2\" pref=\"68\" max=\"-2\"")
                        && form.contains("name=\"selectionBackground\"")
                        && form.contains("name=\"gridColor\"")
                        && form.contains("name=\"rowHeight\" type=\"int\" value=\"22\""),
                "El .form debe reflejar altura y propiedades visuales de las tablas.");
    }

    private static void probarCompatibilidad(Path raiz) throws Exception {
        String compat = leer(raiz.resolve("Controladores/CompatibilidadReferenciaOtrasFuentes.java"));
        verificar(compat.contains("EstiloTablaOtrasFuentes.aplicar(tablaFuentes)")
                        && compat.contains("EstiloTablaOtrasFuentes.aplicar(tablaRegistros)"),
                "La compatibilidad con PanelOtrasFuentes histórico debe aplicar el mismo tema.");
        // Checks that the historical table model is replaced by a new 8-column model whose cells
        // are all non-editable, rather than having its 7-element editability array extended.
        verificar(compat.contains("reemplazarModeloHistoricoSeguro")
                        && compat.contains("new DefaultTableModel(CABECERAS, 0)")
                        && compat.contains("public boolean isCellEditable(int rowIndex, int columnIndex)")
                        && compat.contains("return false;"),
                "La tabla histórica de 7 columnas debe reemplazarse por un modelo seguro de 8 columnas, no ampliar su boolean[7].");
    }

    private static void probarSinCambiosIdentidad(Path raiz) throws Exception {
        // Reads the panel source again on its own, so this probe does not depend on the earlier
        // panel check.
        String java = leer(raiz.resolve("PelbeVel/PanelOtrasFuentes.java"));
        verificar(java.contains("fuente.getIdFuente()")
                        && java.contains("registro.getOrden()")
                        && java.contains("servicio.listarRegistros("),
                "El ajuste visual no debe reemplazar id_fuente, Reg./Ord. ni la paginación persistente.");
    }

    /**
     * Resolution order is the beldelor.testing.src property, then the class location, then
     * user.dir. A property that is set but invalid fails immediately instead of falling back.
     */
    private static Path localizarRaiz() throws Exception {
        // A blank or whitespace-only property counts as not set because of trim, so resolution
        // falls through to the class location.
        String explicita = System.getProperty("beldelor.testing.src", "").trim();
        if (!explicita.isEmpty()) {
            Path raiz = comprobarCandidato(Paths.get(explicita));
            if (raiz != null) return raiz;
            throw new IllegalStateException("Directorio de fuentes inválido: " + explicita
                    + ". Usar -Dsimacel.testing.src=RUTA_AL_SRC.");
        }

        // The code source location may be a classes directory or a jar file; toURI lets Paths.get
        // handle escaped characters, and the search climbs from there.
        Path codigo = Paths.get(Prueba_023_TemaVisualOtrasFuentes_V751.class
                .getProtectionDomain().getCodeSource().getLocation().toURI());
        Path raiz = buscarAscendiendo(codigo);
        if (raiz != null) return raiz;

        // When user.dir is not set, the search starts from the relative path ".".
        raiz = buscarAscendiendo(Paths.get(System.getProperty("user.dir", ".")));
        if (raiz != null) return raiz;

        throw new IllegalStateException("No se encontró la raíz de fuentes BELDELOR desde la ubicación del .class ni desde user.dir. "
                + "Definir -Dsimacel.testing.src=RUTA_AL_SRC.");
    }

    private static Path buscarAscendiendo(Path origen) {
        Path actual = origen.toAbsolutePath().normalize();
        // Tests the start directory plus up to thirteen ancestors and stops early at the
        // filesystem root.
        for (int i = 0; i < 14 && actual != null; i++, actual = actual.getParent()) {
            Path hallada = comprobarCandidato(actual);
            if (hallada != null) return hallada;
        }
        return null;
    }

    private static Path comprobarCandidato(Path candidato) {
        // A candidate is accepted if it directly holds both marker files, or if its src child
        // does; in the latter case the src path is returned, so the result is always the directory
        // that holds PelbeVel and BELDELOR.
        Path dir = candidato.toAbsolutePath().normalize();
        if (Files.isRegularFile(dir.resolve("PelbeVel/PanelOtrasFuentes.form"))
                && Files.isRegularFile(dir.resolve("BELDELOR/Pantalla_Principal.java"))) {
            return dir;
        }
        Path src = dir.resolve("src");
        if (Files.isRegularFile(src.resolve("PelbeVel/PanelOtrasFuentes.form"))
                && Files.isRegularFile(src.resolve("BELDELOR/Pantalla_Principal.java"))) {
            return src;
        }
        return null;
    }

    private static String leer(Path p) throws Exception {
        // The whole file is read into memory and decoded as UTF-8; invalid byte sequences are
        // replaced instead of raising an error.
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    private static void verificar(boolean condicion, String mensaje) {
        if (!condicion) throw new AssertionError(mensaje);
    }
}

package Controladores;
import Herramientas.NormalizadorFechaHora;
import Modelo.Analisis.MetricasComunicacionTecnicaVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResumenUniversoAnalitico;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Servicios.CacheMetricasComunicacionTecnicaAnalisis;

import java.awt.Component;
import java.awt.Rectangle;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ControladorAnalisis {

    private final Component parent;
    private final JTabbedPane tabVistas;
    private final JTabbedPane tabZonas;
    private final JTabbedPane tabPorAbonado;
    private final JTable tablaContactos;
    private final JTable tablaGeografia;
    private final JTable tablaGprs;

    private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    /**
     * Returns the key shown at position indice of the technical ranking, or "" when there is
     * nothing to show. The sort must match the one used to draw the ranking, or a click opens a
     * different key.
     */
    private String claveRankingTecnica(String tipo, int indice) {
        if (indice < 0 || ultimoResultadoUnificado == null) return "";

        MetricasComunicacionTecnicaVisual m =
                CacheMetricasComunicacionTecnicaAnalisis.obtenerUnificado(
                        ultimoResultadoUnificado
                );

        if (m == null) return "";

        Map<String, Long> mapa;

        // Any tipo other than "IMEI" or "IMSI" falls through to the other traffic types, so a
        // misspelled tipo quietly reads that map.
        if ("IMEI".equals(tipo)) {
            mapa = m.getImei();
        } else if ("IMSI".equals(tipo)) {
            mapa = m.getImsi();
        } else {
            mapa = m.getTiposTraficoOtras();
        }

        List<Map.Entry<String, Long>> datos = new ArrayList<>(mapa.entrySet());
        // Sorts a copy by count, highest first, counting a null as 0. The sort is stable, so equal
        // counts keep the map's iteration order.
        datos.sort((a, b) -> Long.compare(
                b.getValue() == null ? 0 : b.getValue(),
                a.getValue() == null ? 0 : a.getValue()
        ));

        // The ranking shows at most 7 entries, so indices 7 and above give "" even when the map
        // holds more.
        return indice < datos.size() && indice < 7 ? datos.get(indice).getKey() : "";
    }

    /**
     * Reads the number after the first colon: "x:3" gives 3, while "x:" and "x:abc" give -1.
     * "a:b:3" also gives -1 because "b:3" does not parse. "x:-2" gives -2, which the ranking
     * lookups reject as negative.
     */
    private int indiceDestino(String destino) {
        if (destino == null) return -1;

        int p = destino.indexOf(':');

        if (p >= 0 && p + 1 < destino.length()) {
            try {
                return Integer.parseInt(destino.substring(p + 1));
            } catch (NumberFormatException ex) {
                return -1;
            }
        }

        return -1;
    }

    /**
     * The cap of 10 must stay equal to the one in contactoRankingActual so the count matches the
     * entries that can be opened.
     */
    private int cantidadContactosRankingActual() {
        if (ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getRelacional() == null) {
            return 0;
        }

        return Math.min(
                10,
                ultimoResultadoUnificado.getRelacional().getContactosComunes().size()
                        + ultimoResultadoUnificado.getRelacional().getContactosExclusivos().size()
        );
    }

    private ResultadoContactoUnificado contactoRankingActual(int indice) {
        if (indice < 0
                || ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getRelacional() == null) {
            return null;
        }

        // Common contacts are added before exclusive ones. The stable sort below keeps that order
        // among contacts with the same record count.
        List<ResultadoContactoUnificado> contactos = new ArrayList<>();

        contactos.addAll(
                ultimoResultadoUnificado.getRelacional().getContactosComunes()
        );
        contactos.addAll(
                ultimoResultadoUnificado.getRelacional().getContactosExclusivos()
        );

        contactos.sort(
                Comparator.comparingLong(
                        ResultadoContactoUnificado::getRegistros
                ).reversed()
        );

        return indice < contactos.size() && indice < 10
                ? contactos.get(indice)
                : null;
    }

    private void abrirContactoRanking(int indice) {
        ResultadoContactoUnificado contacto =
                contactoRankingActual(indice);

        // With no contact at that index the user still lands on the contacts tab, just with no row
        // selected.
        if (contacto == null) {
            seleccionarTabPorTitulo(tabVistas, "PERFILES");

            if (tabPorAbonado != null) {
                seleccionarTabPorTitulo(
                        tabPorAbonado,
                        "Todos los contactos"
                );
            }

            return;
        }

        seleccionarTabPorTitulo(tabVistas, "PERFILES");

        if (tabPorAbonado != null) {
            seleccionarTabPorTitulo(
                    tabPorAbonado,
                    "Todos los contactos"
            );
        }

        seleccionarFilaPorTexto(
                tablaContactos,
                contacto.getClaveContacto(),
                contacto.getContactoVisible()
        );
    }

    /**
     * The cap of 7 here and in celdaRankingActual must stay equal.
     */
    private int cantidadCeldasRankingActual() {
        return ultimoResultadoUnificado != null
                && ultimoResultadoUnificado.getEspacialMovilidad() != null
                ? Math.min(
                7,
                ultimoResultadoUnificado.getEspacialMovilidad()
                        .getCeldas()
                        .size()
        )
                : 0;
    }

    private ResultadoCeldaUnificada celdaRankingActual(int indice) {
        if (indice < 0
                || ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getEspacialMovilidad() == null) {
            return null;
        }

        List<ResultadoCeldaUnificada> celdas =
                new ArrayList<>(
                        ultimoResultadoUnificado
                                .getEspacialMovilidad()
                                .getCeldas()
                );

        celdas.sort(
                Comparator.comparingLong(
                        ResultadoCeldaUnificada::getObservaciones
                ).reversed()
        );

        return indice < celdas.size() && indice < 7
                ? celdas.get(indice)
                : null;
    }

    private void abrirCeldaRanking(int indice) {
        ResultadoCeldaUnificada celda =
                celdaRankingActual(indice);

        seleccionarTabPorTitulo(
                tabVistas,
                "ZONAS Y MOVILIDAD"
        );

        if (tabZonas != null) {
            seleccionarTabPorTitulo(
                    tabZonas,
                    "Geografía y mapa"
            );
        }

        if (celda != null) {
            seleccionarFilaPorTexto(
                    tablaGeografia,
                    celda.getCelda()
            );
        }
    }

    private int cantidadPerfilesGprsRankingActual() {
        if (ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getSintesis() == null) {
            return 0;
        }

        int cantidad = 0;

        // Only profiles with GPRS above zero count. The filter and the cap of 10 must match
        // perfilGprsRankingActual.
        for (ResultadoPerfilEntidadUnificado p
                : ultimoResultadoUnificado.getSintesis().getPerfiles()) {
            if (p != null && p.getGprs() > 0) {
                cantidad++;
            }
        }

        return Math.min(10, cantidad);
    }

    private ResultadoPerfilEntidadUnificado perfilGprsRankingActual(
            int indice
    ) {
        if (indice < 0
                || ultimoResultadoUnificado == null
                || ultimoResultadoUnificado.getSintesis() == null) {
            return null;
        }

        List<ResultadoPerfilEntidadUnificado> perfiles =
                new ArrayList<>();

        for (ResultadoPerfilEntidadUnificado p
                : ultimoResultadoUnificado.getSintesis().getPerfiles()) {
            if (p != null && p.getGprs() > 0) {
                perfiles.add(p);
            }
        }

        perfiles.sort(
                Comparator.comparingLong(
                        ResultadoPerfilEntidadUnificado::getGprs
                ).reversed()
        );

        return indice < perfiles.size() && indice < 10
                ? perfiles.get(indice)
                : null;
    }

    private void abrirPerfilGprsRanking(int indice) {
        ResultadoPerfilEntidadUnificado perfil =
                perfilGprsRankingActual(indice);

        seleccionarTabPorTitulo(tabVistas, "PERFILES");

        if (tabPorAbonado != null) {
            seleccionarTabPorTitulo(tabPorAbonado, "GPRS");
        }

        if (perfil == null) return;

        seleccionarFilaPorTexto(
                tablaGprs,
                perfil.getClaveEntidad(),
                perfil.getEntidadVisible()
        );
    }

    private void seleccionarComboPorTexto(
            JComboBox<String> combo,
            String valor
    ) {
        if (combo == null
                || valor == null
                || valor.trim().isEmpty()) {
            return;
        }

        String buscado =
                normalizarTextoInteraccion(valor);

        for (int i = 0; i < combo.getItemCount(); i++) {
            Object item = combo.getItemAt(i);

            if (item == null) continue;

            String texto =
                    normalizarTextoInteraccion(
                            String.valueOf(item)
                    );

            // The first item that equals, contains or is contained in the value wins. A short
            // value such as "AB" can therefore select an earlier item "XABY" before an exact match
            // further down.
            if (texto.equals(buscado)
                    || texto.contains(buscado)
                    || buscado.contains(texto)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    private void seleccionarFilaPorTexto(
            JTable tabla,
            String... valores
    ) {
        if (tabla == null
                || valores == null
                || valores.length == 0) {
            return;
        }

        List<String> buscados = new ArrayList<>();

        // Values are normalized, blank ones dropped and duplicates removed, so passing both a key
        // and its visible text costs nothing when they normalize the same.
        for (String valor : valores) {
            String n =
                    normalizarTextoInteraccion(valor);

            if (!n.isEmpty()
                    && !buscados.contains(n)) {
                buscados.add(n);
            }
        }

        if (buscados.isEmpty()) return;

        // Searches the model rows, then converts the first match to its view index
        for (int filaModelo = 0;
             filaModelo < tabla.getModel().getRowCount();
             filaModelo++) {

            boolean coincide = false;

            for (int columna = 0;
                 columna < tabla.getModel().getColumnCount()
                         && !coincide;
                 columna++) {

                Object valorCelda =
                        tabla.getModel().getValueAt(
                                filaModelo,
                                columna
                        );

                if (valorCelda == null) continue;

                String celda =
                        normalizarTextoInteraccion(
                                String.valueOf(valorCelda)
                        );

                for (String buscado : buscados) {
                    if (buscado.isEmpty()
                            || celda.isEmpty()) {
                        continue;
                    }

                    // The match runs both ways, so a very short cell such as "1" matches any value
                    // containing it. Only the first matching model row is selected.
                    if (celda.equals(buscado)
                            || celda.contains(buscado)
                            || buscado.contains(celda)) {
                        coincide = true;
                        break;
                    }
                }
            }

            if (!coincide) continue;

            int filaVista =
                    tabla.convertRowIndexToView(
                            filaModelo
                    );

            // convertRowIndexToView gives -1 when a sorter filters the row out. The search then
            // stops instead of trying later rows.
            if (filaVista < 0) return;

            tabla.setRowSelectionInterval(
                    filaVista,
                    filaVista
            );

            // Scrolls to column 0 of the row, so only the vertical position is guaranteed.
            Rectangle r =
                    tabla.getCellRect(
                            filaVista,
                            0,
                            true
                    );

            tabla.scrollRectToVisible(r);
            return;
        }
    }

    private String normalizarTextoInteraccion(
            String valor
    ) {
        // Example: " ab-12 c_d " becomes "AB12CD". Locale.ROOT keeps upper-casing the same
        // whatever the default locale is.
        return valor == null
                ? ""
                : valor
                .trim()
                .toUpperCase(Locale.ROOT)
                .replace(" ", "")
                .replace("-", "")
                .replace("_", "");
    }

    /**
     * Reports the message of the deepest cause. If that message is null or blank, it falls back to
     * ex.toString(), or to "Error desconocido" when ex is null.
     */
    private String mensajeCausa(Throwable ex) {
        Throwable actual = ex;

        while (actual != null && actual.getCause() != null) {
            actual = actual.getCause();
        }

        String m =
                actual == null
                        ? ""
                        : actual.getMessage();

        if (m == null || m.trim().isEmpty()) {
            m = ex == null
                    ? "Error desconocido"
                    : ex.toString();
        }

        return m;
    }

    /**
     * Callers need a DefaultTableModel to add or clear rows, so any other model type fails with
     * IllegalStateException.
     */
    private DefaultTableModel modelo(JTable tabla) {
        if (!(tabla.getModel()
                instanceof DefaultTableModel)) {
            throw new IllegalStateException(
                    "La tabla analítica no utiliza "
                            + "DefaultTableModel."
            );
        }

        return (DefaultTableModel)
                tabla.getModel();
    }

    private int parsearEnteroPositivo(
            String texto,
            String nombre
    ) {
        // Surrounding spaces are trimmed first. Null, blank, zero, negative and values beyond int
        // range all raise IllegalArgumentException, with nombre naming the field.
        try {
            int valor =
                    Integer.parseInt(
                            texto == null
                                    ? ""
                                    : texto.trim()
                    );

            if (valor < 1) {
                throw new NumberFormatException();
            }

            return valor;

        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                    nombre + " debe contener "
                            + "un número entero "
                            + "mayor que cero."
            );
        }
    }

    private String valorCombo(
            JComboBox<String> combo
    ) {
        Object valor =
                combo.getSelectedItem();

        return valor == null
                ? ""
                : valor.toString().trim();
    }

    private String construirPeriodoVisible(
            ResumenUniversoAnalitico resumen
    ) {
        // Only when both ends are missing is the text replaced. A single missing end is shown as
        // "—".
        if (resumen.getPrimerEvento() == null
                && resumen.getUltimoEvento() == null) {
            return "sin rango temporal válido";
        }

        return fecha(
                resumen.getPrimerEvento()
        )
                + " — "
                + fecha(
                resumen.getUltimoEvento()
        );
    }

    private String construirPeriodoVisible(
            ResumenUniversoAnaliticoUnificado resumen
    ) {
        if (resumen == null
                || (resumen.getPrimeraActividad() == null
                && resumen.getUltimaActividad() == null)) {
            return "sin rango temporal válido";
        }

        return fecha(
                resumen.getPrimeraActividad()
        )
                + " — "
                + fecha(
                resumen.getUltimaActividad()
        );
    }

    private String fecha(
            LocalDateTime valor
    ) {
        return valor == null
                ? "—"
                : NormalizadorFechaHora.formatear(
                valor
        );
    }

    private void mostrarError(
            String mensaje
    ) {
        // A null or blank message is swapped for a generic error text, so the dialog never appears
        // empty.
        JOptionPane.showMessageDialog(
                parent,
                mensaje == null
                        || mensaje.trim().isEmpty()
                        ? "Se produjo un error durante "
                        + "el análisis."
                        : mensaje,
                "BELDELOR - Módulo Analítico",
                JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * Holds the outcome of drawing the relational network: the complete and visible networks, the
     * icon, the clickable regions, a status text and a tooltip.
     */
    private static final class ResultadoRenderRedVisual {

        private final Object fuenteResultado;
        private final RedRelacionalIntegradaVisual redCompleta;
        private final RedRelacionalIntegradaVisual redVisible;
        private final ImageIcon icono;
        private final List<RegionNodoRedRelacionalVisual> regionesNodos;
        private final List<RegionAristaRedRelacionalVisual> regionesAristas;
        private final String estado;
        private final String tooltip;

        private ResultadoRenderRedVisual(
                Object fuenteResultado,
                RedRelacionalIntegradaVisual redCompleta,
                RedRelacionalIntegradaVisual redVisible,
                ImageIcon icono,
                List<RegionNodoRedRelacionalVisual> regionesNodos,
                List<RegionAristaRedRelacionalVisual> regionesAristas,
                String estado,
                String tooltip
        ) {
            this.fuenteResultado = fuenteResultado;
            this.redCompleta = redCompleta;
            this.redVisible = redVisible;
            this.icono = icono;
            // The region lists are copied and wrapped as unmodifiable, so later changes by the
            // caller do not alter hit testing. A null list becomes an empty one.
            this.regionesNodos =
                    regionesNodos == null
                            ? Collections.emptyList()
                            : Collections.unmodifiableList(
                            new ArrayList<>(regionesNodos)
                    );
            this.regionesAristas =
                    regionesAristas == null
                            ? Collections.emptyList()
                            : Collections.unmodifiableList(
                            new ArrayList<>(regionesAristas)
                    );
            // Null status and tooltip become "" so readers need no null check.
            this.estado =
                    estado == null
                            ? ""
                            : estado;
            this.tooltip =
                    tooltip == null
                            ? ""
                            : tooltip;
        }
    }
}

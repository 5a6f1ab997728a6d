package Herramientas;

import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoTemporalAnalitico;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * Genera la vista gráfica principal del análisis de llamadas, SMS y GPRS.
 * La implementación se apoya en Java2D.
 */
public final class GeneradorGraficosAnalisis {

    private static final Color FONDO = new Color(250, 250, 250);
    private static final Color PANEL = Color.WHITE;
    private static final Color TEXTO = new Color(35, 35, 35);
    private static final Color TEXTO_SECUNDARIO = new Color(95, 95, 95);
    private static final Color REJILLA = new Color(224, 228, 232);
    private static final Color AZUL_OSCURO = new Color(10, 77, 125);
    private static final Color AZUL = new Color(35, 112, 184);
    private static final Color CELESTE = new Color(46, 139, 192);
    private static final Color TURQUESA = new Color(48, 151, 143);
    private static final Color VERDE = new Color(50, 145, 102);
    private static final Color NARANJA = new Color(224, 126, 48);
    private static final Color GRIS_AZUL = new Color(126, 145, 160);
    private static final Color VIOLETA = new Color(121, 84, 160);
    private static final Color ROJO = new Color(190, 70, 70);
    private static final Font FUENTE_TITULO = new Font("Arial", Font.BOLD, 15);
    private static final Font FUENTE_SUBTITULO = new Font("Arial", Font.BOLD, 12);
    private static final Font FUENTE_NORMAL = new Font("Arial", Font.PLAIN, 11);
    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);
    /**
     * Each thread sees only the profile it stored itself. When none is stored,
     * perfilRedRelacionalActual falls back to the smallest tier, the one for zero nodes.
     */
    private static final ThreadLocal<PerfilRenderRedRelacional> PERFIL_RED_RELACIONAL = new ThreadLocal<>();

    private static final class PerfilRenderRedRelacional {
        final int cantidadNodos;
        final double factorEspaciado;
        final double factorNodo;
        final int fuenteAbonado;
        final int fuenteNucleo;
        final int fuenteHoja;
        final int anchoMinimo;
        final int altoMinimo;
        final int anchoMaximo;
        final int altoMaximo;
        final int dpiSugerido;

        PerfilRenderRedRelacional(
                int cantidadNodos,
                double factorEspaciado,
                double factorNodo,
                int fuenteAbonado,
                int fuenteNucleo,
                int fuenteHoja,
                int anchoMinimo,
                int altoMinimo,
                int anchoMaximo,
                int altoMaximo,
                int dpiSugerido) {
            // Every field is clamped, so no profile is smaller than the base tier. Fonts are at
            // least 10, the minimum canvas is at least 1180x680, maxima never fall below minima,
            // dpi is at least 300, and factors are at least 1.0, so scaling never shrinks.
            this.cantidadNodos = Math.max(0, cantidadNodos);
            this.factorEspaciado = Math.max(1.0, factorEspaciado);
            this.factorNodo = Math.max(1.0, factorNodo);
            this.fuenteAbonado = Math.max(10, fuenteAbonado);
            this.fuenteNucleo = Math.max(10, fuenteNucleo);
            this.fuenteHoja = Math.max(10, fuenteHoja);
            this.anchoMinimo = Math.max(1180, anchoMinimo);
            this.altoMinimo = Math.max(680, altoMinimo);
            this.anchoMaximo = Math.max(this.anchoMinimo, anchoMaximo);
            this.altoMaximo = Math.max(this.altoMinimo, altoMaximo);
            this.dpiSugerido = Math.max(300, dpiSugerido);
        }

        /**
         * Picks a tier by node count with upper bounds 80, 180, 350 and 700, and a last tier above
         * 700. A negative count is treated as 0 and gets the first tier.
         */
        static PerfilRenderRedRelacional paraCantidad(int cantidadNodos) {
            int n = Math.max(0, cantidadNodos);
            if (n <= 80) {
                return new PerfilRenderRedRelacional(n, 1.00, 1.00, 12, 11, 10, 1500, 980, 4200, 3600, 300);
            }
            if (n <= 180) {
                return new PerfilRenderRedRelacional(n, 1.14, 1.10, 13, 12, 11, 2200, 1500, 5200, 4200, 300);
            }
            if (n <= 350) {
                return new PerfilRenderRedRelacional(n, 1.28, 1.20, 14, 13, 12, 3400, 2400, 6400, 5000, 450);
            }
            if (n <= 700) {
                return new PerfilRenderRedRelacional(n, 1.50, 1.35, 16, 14, 13, 5600, 4000, 7600, 5600, 600);
            }
            return new PerfilRenderRedRelacional(n, 1.65, 1.45, 17, 15, 14, 6800, 4800, 8200, 6200, 600);
        }
    }

    private static PerfilRenderRedRelacional perfilRedRelacionalActual() {
        PerfilRenderRedRelacional perfil = PERFIL_RED_RELACIONAL.get();
        return perfil == null ? PerfilRenderRedRelacional.paraCantidad(0) : perfil;
    }

    /**
     * Scales a distance by the current profile's spacing factor, for example 100 at factor 1.28
     * gives 128. The result is at least 1, so 0 or negative input still yields 1.
     */
    private static int escalarRed(int valor) {
        return Math.max(1, (int) Math.round(valor * perfilRedRelacionalActual().factorEspaciado));
    }

    private GeneradorGraficosAnalisis() {
    }

    /**
     * Null or blank input returns porDefecto; anything else comes back trimmed.
     */
    private static String textoLugar(String valor, String porDefecto) {
        String t = valor == null ? "" : valor.trim();
        return t.isEmpty() ? porDefecto : t;
    }

    /**
     * Returns null when there is no result or no summary, so callers must handle a missing image.
     */
    public static ImageIcon generarResumen(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getResumen() == null) {
            return null;
        }

        int ancho = limitar(anchoSolicitado, 1050, 2200, 1500);
        int alto = limitar(altoSolicitado, 620, 1200, 790);

        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int margen = 18;
            int separacion = 12;
            int altoTarjeta = 72;
            int tarjetas = 6;
            // Six equal cards share the width left after margins and five gaps. At width 1500 each
            // card is (1500 - 36 - 60) / 6 = 234; no card is narrower than 130.
            int anchoTarjeta = Math.max(130, (ancho - (margen * 2) - (separacion * (tarjetas - 1))) / tarjetas);

            // A missing relational or cross-activity block counts as 0 instead of failing.
            int relaciones = resultado.getRelacional() == null ? 0 : resultado.getRelacional().getRelacionesDirectas().size();
            int comunes = resultado.getRelacional() == null ? 0 : resultado.getRelacional().getContactosComunes().size();
            int coincidencias = resultado.getActividadCruzada() == null ? 0 : resultado.getActividadCruzada().getCoincidenciasEspacioTemporales().size();

            String[][] valores = {
                {String.valueOf(resultado.getResumen().getEventos()), "EVENTOS"},
                {String.valueOf(resultado.getResumen().getEntidades()), "ABONADOS"},
                {String.valueOf(resultado.getResumen().getContactosExternos()), "CONTACTOS EXTERNOS"},
                {String.valueOf(relaciones), "RELACIONES DIRECTAS"},
                {String.valueOf(comunes), "CONTACTOS COMUNES"},
                {String.valueOf(coincidencias), "COINCIDENCIAS"}
            };

            for (int i = 0; i < valores.length; i++) {
                int x = margen + i * (anchoTarjeta + separacion);
                dibujarTarjeta(g, x, margen, anchoTarjeta, altoTarjeta, valores[i][0], valores[i][1], AZUL_OSCURO);
            }

            // The first row takes 54% of the space below the cards, at least 245. At height 790:
            // y1 = 108, contenidoH = 664, fila1H = 359, fila2Y = 479, fila2H = 293.
            int y1 = margen + altoTarjeta + 18;
            int contenidoH = alto - y1 - margen;
            int fila1H = Math.max(245, (int) Math.round(contenidoH * 0.54));
            int fila2Y = y1 + fila1H + separacion;
            int fila2H = Math.max(190, alto - fila2Y - margen);

            // The left and centre columns take 28% and 43% of the usable width, with floors of 280
            // and 390. The right column takes the remainder, so the three always add up to the
            // usable width. At width 1500 that gives 403, 619 and 418; at 1050 it gives 280, 426
            // and 284.
            int wIzq = Math.max(280, (int) Math.round((ancho - (margen * 2) - (separacion * 2)) * 0.28));
            int wCentro = Math.max(390, (int) Math.round((ancho - (margen * 2) - (separacion * 2)) * 0.43));
            // Because wDer is what is left after the floors, it shrinks first when the canvas is
            // narrow.
            int wDer = ancho - (margen * 2) - (separacion * 2) - wIzq - wCentro;
            int xIzq = margen;
            int xCentro = xIzq + wIzq + separacion;
            int xDer = xCentro + wCentro + separacion;

            dibujarPanel(g, xIzq, y1, wIzq, fila1H);
            dibujarTitulo(g, "COMPOSICIÓN DE ACTIVIDAD", xIzq + 14, y1 + 23);
            long[] actividad = {
                resultado.getResumen().getLlamadas(),
                resultado.getResumen().getSms(),
                resultado.getResumen().getGprs(),
                resultado.getResumen().getOtros()
            };
            dibujarDona(g, xIzq + 10, y1 + 36, wIzq - 20, fila1H - 48, actividad,
                new String[]{"Llamadas", "SMS", "GPRS", "Otros"},
                new Color[]{AZUL_OSCURO, CELESTE, TURQUESA, GRIS_AZUL});

            dibujarPanel(g, xCentro, y1, wCentro, fila1H);
            dibujarTitulo(g, "ACTIVIDAD POR HORA", xCentro + 14, y1 + 23);
            dibujarBarrasHora(g, resultado.getTemporal(), xCentro + 14, y1 + 34, wCentro - 28, Math.max(150, fila1H - 50));

            dibujarPanel(g, xDer, y1, wDer, fila1H);
            dibujarTitulo(g, "LECTURA RÁPIDA", xDer + 14, y1 + 23);
            int yLectura = y1 + 48;
            ResultadoTemporalAnalitico temporal = resultado.getTemporal();
            if (temporal != null) {
                yLectura = dibujarLineaTexto(g, xDer + 14, yLectura, wDer - 28, "Franja predominante: "
                    + temporal.getFranjaPredominanteVisible() + " (" + porcentaje(temporal.getPorcentajeFranjaPredominante()) + ")", AZUL_OSCURO);
                yLectura = dibujarLineaTexto(g, xDer + 14, yLectura, wDer - 28, "Días activos: "
                    + temporal.getDiasActivos() + " · nocturna: " + porcentaje(temporal.getPorcentajeNocturno()), TEXTO);
                // The peak hour may be absent, and then its line is skipped. Locale.ROOT keeps the
                // two-digit hour independent of the default locale.
                if (temporal.getHoraPico() != null) {
                    yLectura = dibujarLineaTexto(g, xDer + 14, yLectura, wDer - 28, "Hora de mayor actividad: "
                        + String.format(Locale.ROOT, "%02d:00", temporal.getHoraPico()), TEXTO);
                }
            }
            // yLectura depends on how many text lines were drawn above. The cell ranking gets at
            // least 85 px even if that pushes it past the panel.
            yLectura += 2;
            dibujarTitulo(g, "CELDAS MÁS UTILIZADAS", xDer + 14, yLectura);
            dibujarRankingCeldas(g, resultado.getCeldas(), xDer + 14, yLectura + 12, wDer - 28, Math.max(85, y1 + fila1H - yLectura - 20));

            dibujarPanel(g, xIzq, fila2Y, wIzq, fila2H);
            dibujarTitulo(g, "DIRECCIÓN DE COMUNICACIONES", xIzq + 14, fila2Y + 23);
            long[] direccion = calcularDireccionComunicaciones(resultado);
            dibujarDona(g, xIzq + 10, fila2Y + 36, wIzq - 20, fila2H - 48, direccion,
                new String[]{"Salientes", "Entrantes", "Entre abonados", "Sin determinar"},
                new Color[]{AZUL_OSCURO, CELESTE, TURQUESA, GRIS_AZUL});

            dibujarPanel(g, xCentro, fila2Y, wCentro, fila2H);
            dibujarTitulo(g, "CONTACTOS CON MAYOR ACTIVIDAD", xCentro + 14, fila2Y + 23);
            dibujarRankingContactos(g, resultado.getContactos(), xCentro + 14, fila2Y + 38, wCentro - 28, Math.max(120, fila2H - 52));

            dibujarPanel(g, xDer, fila2Y, wDer, fila2H);
            dibujarTitulo(g, "DISTRIBUCIÓN SEMANAL", xDer + 14, fila2Y + 23);
            dibujarBarrasDias(g, resultado.getTemporal(), xDer + 14, fila2Y + 38, wDer - 28, Math.max(120, fila2H - 52));
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

    /**
     * Uses the same card and two-row grid as generarResumen. universo may be null, and its line
     * then shows a dash.
     */
    public static ImageIcon generarResumenUnificado(ResultadoAnalisisUnificado resultado, UniversoDatosAnalisis universo, int anchoSolicitado, int altoSolicitado) {
        if (resultado == null || resultado.getResumen() == null) {
            return null;
        }
        ResumenUniversoAnaliticoUnificado r = resultado.getResumen();
        int ancho = limitar(anchoSolicitado, 1050, 2200, 1500);
        int alto = limitar(altoSolicitado, 620, 1200, 790);

        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);
        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int margen = 18;
            int separacion = 12;
            int altoTarjeta = 72;
            int tarjetas = 6;
            int anchoTarjeta = Math.max(130, (ancho - (margen * 2) - (separacion * (tarjetas - 1))) / tarjetas);
            // With no relational or cross-temporal data these totals are 0, and the cards and bars
            // below show zero.
            long entidades = resultado.getRelacional() == null ? 0L : resultado.getRelacional().getTotalEntidadesObservadas();
            long relaciones = resultado.getRelacional() == null ? 0L : resultado.getRelacional().getTotalRelacionesDirectas();
            long coincidencias = resultado.getActividadTemporalCruzada() == null ? 0L : resultado.getActividadTemporalCruzada().getCoincidenciasTotales();

            String[][] valores = {
                {String.valueOf(r.getRegistrosTotales()), "REGISTROS"},
                {String.valueOf(r.getRegistrosLlamadasSmsGprs()), "GENERAL"},
                {String.valueOf(r.getRegistrosOtrasFuentes()), "OTRAS FUENTES"},
                {String.valueOf(entidades), "ENTIDADES OBSERVADAS"},
                {String.valueOf(relaciones), "RELACIONES DIRECTAS"},
                {String.valueOf(coincidencias), "COINCIDENCIAS TEMPORALES"}
            };
            for (int i = 0; i < valores.length; i++) {
                int x = margen + i * (anchoTarjeta + separacion);
                dibujarTarjeta(g, x, margen, anchoTarjeta, altoTarjeta, valores[i][0], valores[i][1], AZUL_OSCURO);
            }

            int y1 = margen + altoTarjeta + 18;
            int contenidoH = alto - y1 - margen;
            int fila1H = Math.max(245, (int) Math.round(contenidoH * 0.54));
            int fila2Y = y1 + fila1H + separacion;
            int fila2H = Math.max(190, alto - fila2Y - margen);
            int wIzq = Math.max(280, (int) Math.round((ancho - (margen * 2) - (separacion * 2)) * 0.28));
            int wCentro = Math.max(390, (int) Math.round((ancho - (margen * 2) - (separacion * 2)) * 0.43));
            int wDer = ancho - (margen * 2) - (separacion * 2) - wIzq - wCentro;
            int xIzq = margen;
            int xCentro = xIzq + wIzq + separacion;
            int xDer = xCentro + wCentro + separacion;

            dibujarPanel(g, xIzq, y1, wIzq, fila1H);
            dibujarTitulo(g, "COMPOSICIÓN DE ACTIVIDAD", xIzq + 14, y1 + 23);
            dibujarDona(g, xIzq + 10, y1 + 36, wIzq - 20, fila1H - 48,
                    new long[]{r.getLlamadas(), r.getSms(), r.getGprs(), r.getOtros()},
                    new String[]{"Llamadas", "SMS", "GPRS", "Otros"},
                    new Color[]{AZUL_OSCURO, CELESTE, TURQUESA, GRIS_AZUL});

            dibujarPanel(g, xCentro, y1, wCentro, fila1H);
            dibujarTitulo(g, "ACTIVIDAD POR HORA", xCentro + 14, y1 + 23);
            // The hourly chart is drawn only when temporal data exists and at least one record has
            // a date; otherwise the panel shows the no-data placeholder. The weekly panel applies
            // the same rule.
            if (resultado.getTemporal() != null && r.getConFecha() > 0) {
                dibujarBarrasHora(g, resultado.getTemporal(), xCentro + 14, y1 + 34, wCentro - 28, Math.max(150, fila1H - 50));
            } else {
                dibujarSinDatos(g, xCentro + 14, y1 + 34, wCentro - 28, fila1H - 50);
            }

            dibujarPanel(g, xDer, y1, wDer, fila1H);
            dibujarTitulo(g, "LECTURA DEL UNIVERSO", xDer + 14, y1 + 23);
            int yy = y1 + 49;
            yy = dibujarLineaTexto(g, xDer + 14, yy, wDer - 28, "Universo: " + (universo == null ? "—" : universo.getTextoVisible()), AZUL_OSCURO);
            yy = dibujarLineaTexto(g, xDer + 14, yy, wDer - 28, "Con fecha válida: " + r.getConFecha() + " · sin fecha: " + r.getSinFecha(), TEXTO);
            yy = dibujarLineaTexto(g, xDer + 14, yy, wDer - 28, "Con referencia geográfica: " + r.getConReferenciaGeografica(), TEXTO);
            yy = dibujarLineaTexto(g, xDer + 14, yy, wDer - 28, "Aptos para análisis espacial: " + r.getAptosAnalisisEspacial() + " · sin información espacial: " + r.getSinInformacionEspacial(), TEXTO);
            // This is the last text line, so its returned y is not kept.
            dibujarLineaTexto(g, xDer + 14, yy, wDer - 28, "Fuentes externas presentes: " + r.getIdsFuentesOtras().size(), TEXTO);

            dibujarPanel(g, xIzq, fila2Y, wIzq, fila2H);
            dibujarTitulo(g, "ORIGEN DE LOS REGISTROS", xIzq + 14, fila2Y + 23);
            dibujarDona(g, xIzq + 10, fila2Y + 36, wIzq - 20, fila2H - 48,
                    new long[]{r.getRegistrosLlamadasSmsGprs(), r.getRegistrosOtrasFuentes()},
                    new String[]{"GENERAL", "OTRAS FUENTES"},
                    new Color[]{AZUL_OSCURO, TURQUESA});

            dibujarPanel(g, xCentro, fila2Y, wCentro, fila2H);
            dibujarTitulo(g, "INDICADORES RELACIONALES", xCentro + 14, fila2Y + 23);
            int yRel = fila2Y + 52;
            // The first three bars are measured against the entity count. The maximum is floored
            // at 1, so an empty universe never gives a zero maximum.
            yRel = dibujarMetricaHorizontal(g, xCentro + 14, yRel, wCentro - 28, "Entidades observadas", entidades, Math.max(1L, entidades));
            yRel = dibujarMetricaHorizontal(g, xCentro + 14, yRel, wCentro - 28, "Relaciones directas", relaciones, Math.max(1L, entidades));
            long puentes = resultado.getRelacional() == null ? 0L : resultado.getRelacional().getPuentesEntreAbonadosSeleccionados();
            yRel = dibujarMetricaHorizontal(g, xCentro + 14, yRel, wCentro - 28, "Puentes entre abonados", puentes, Math.max(1L, entidades));
            long ambos = resultado.getRelacional() == null ? 0L : resultado.getRelacional().getRelacionesPresentesEnAmbosUniversos();
            // This bar is measured against the number of direct relations, not entities, because
            // it counts a subset of relations.
            dibujarMetricaHorizontal(g, xCentro + 14, yRel, wCentro - 28, "Relaciones presentes en ambos universos", ambos, Math.max(1L, relaciones));

            dibujarPanel(g, xDer, fila2Y, wDer, fila2H);
            dibujarTitulo(g, "DISTRIBUCIÓN SEMANAL", xDer + 14, fila2Y + 23);
            if (resultado.getTemporal() != null && r.getConFecha() > 0) {
                dibujarBarrasDias(g, resultado.getTemporal(), xDer + 14, fila2Y + 38, wDer - 28, Math.max(120, fila2H - 52));
            } else {
                dibujarSinDatos(g, xDer + 14, fila2Y + 38, wDer - 28, fila2H - 52);
            }
        } finally {
            g.dispose();
        }
        return new ImageIcon(imagen);
    }

}

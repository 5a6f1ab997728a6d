/*
 * Renders both analytic dashboards from hand-built in-memory results, checks that each image meets
 * a minimum size and is a BufferedImage, and writes both as PNG files under a fixed subfolder of
 * the system temporary directory. construirBase feeds the general summary generator and
 * construirUnificado feeds the combined-universe generator. No database connection or window is
 * involved.
 */
package Testing.Analisis;

import Herramientas.GeneradorGraficosAnalisis;

import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.EventoAnalitico;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoContactoAnalitico;
import Modelo.Analisis.ResumenUniversoAnalitico;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.TipoEventoAnalisis;
import Modelo.Analisis.UniversoDatosAnalisis;
import Modelo.EventoCelda;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Verificación HF40, Parte 1.
 *
 * <p>Ejecuta generadores reales de dashboard analítico sin depender de una
 * conexión externa ni mostrar ventanas. Los PNG se escriben en el directorio
 * temporal del sistema.</p>
 */
public final class Prueba_012_DashboardAnalitico_V751 {

    private Prueba_012_DashboardAnalitico_V751() {
    }

    public static void main(String[] args) throws Exception {
        ResultadoAnalisisBase base = construirBase();
        ImageIcon general = GeneradorGraficosAnalisis.generarResumen(base, 1600, 820);
        // Both images are requested at 1600x820 but only need to reach 1500x700, so an empty or
        // tiny image fails while a slightly smaller render still passes.
        validar(general, 1500, 700, "GENERAL");

        ResultadoAnalisisUnificado unificado = construirUnificado();
        ImageIcon ambos = GeneradorGraficosAnalisis.generarResumenUnificado(
                unificado, UniversoDatosAnalisis.AMBOS, 1600, 820);
        validar(ambos, 1500, 700, "AMBOS");

        File dir = new File(System.getProperty("java.io.tmpdir"), "beldelor-hf40-p1");
        dir.mkdirs();
        // The cast to BufferedImage is guarded by validar, which has already rejected any other
        // image type for both icons.
        ImageIO.write((BufferedImage) general.getImage(), "png",
                new File(dir, "dashboard_general.png"));
        ImageIO.write((BufferedImage) ambos.getImage(), "png",
                new File(dir, "dashboard_ambos.png"));

        System.out.println("HF40 PARTE 1 - DASHBOARD ANALITICO: OK | "
                + "general=" + general.getIconWidth() + "x" + general.getIconHeight()
                + " | ambos=" + ambos.getIconWidth() + "x" + ambos.getIconHeight());
    }

    /**
     * Summary counters are set directly here rather than computed from the lists that follow: one
     * entity, three events, 70 days of temporal activity, six cells and eight contacts.
     */
    private static ResultadoAnalisisBase construirBase() {
        ResultadoAnalisisBase r = new ResultadoAnalisisBase();
        ResumenUniversoAnalitico s = new ResumenUniversoAnalitico();
        s.setEventos(10764);
        s.setEntidades(9);
        s.setContactosExternos(643);
        s.setLlamadas(4260);
        s.setSms(1340);
        s.setGprs(5014);
        s.setOtros(150);
        s.setCeldas(89);
        s.setLocalidades(24);
        r.setResumen(s);

        EntidadAnalitica e = new EntidadAnalitica();
        e.setIdAbonado(1L);
        e.setNumeroPrincipal("2611111111");
        e.agregarNumeroConocido("AR:2611111111", "2611111111");
        r.setEntidades(Collections.singletonList(e));

        List<EventoAnalitico> eventos = new ArrayList<>();
        eventos.add(evento(1, TipoEventoAnalisis.LLAMADA, "2611111111", "2612222222"));
        eventos.add(evento(2, TipoEventoAnalisis.LLAMADA, "2613333333", "2611111111"));
        eventos.add(evento(3, TipoEventoAnalisis.SMS, "2611111111", "2614444444"));
        r.setEventos(eventos);

        // Day d gets 5 + d % 17 registrations at hours (8 + i + d) % 24; for d = 20 that is 8
        // registrations at hours 4 through 11, and over all 70 days the total is 895.
        for (int d = 0; d < 70; d++) {
            LocalDate fecha = LocalDate.of(2026, 1, 1).plusDays(d);
            int rep = 5 + (d % 17);
            for (int i = 0; i < rep; i++) r.getTemporal().registrar(fecha, (8 + i + d) % 24);
        }
        // Active days, night share, peak hour and the predominant band from 10 to 13 are set by
        // hand, not derived in this method from the registrations above.
        r.getTemporal().setDiasActivos(70);
        r.getTemporal().setPorcentajeNocturno(14.6);
        r.getTemporal().setHoraPico(11);
        r.getTemporal().setFranjaPredominanteDesde(10);
        r.getTemporal().setFranjaPredominanteHasta(13);
        r.getTemporal().setPorcentajeFranjaPredominante(31.6);
        r.getTemporal().setDiasConActividadFranjaPredominante(52);

        List<ResultadoCeldaAnalitica> celdas = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            ResultadoCeldaAnalitica c = new ResultadoCeldaAnalitica();
            c.setIdCelda("CEL-" + (100 + i));
            c.setLocalidad(i % 2 == 0 ? "GUAYMALLEN" : "SALTA");
            // Cell i receives 120 - 14 * i events (120, 106, 92, 78, 64, 50), and localities
            // alternate between the two names.
            for (int j = 0; j < 120 - i * 14; j++) c.registrarEvento(j + 1, null);
            celdas.add(c);
        }
        r.setCeldas(celdas);

        List<ResultadoContactoAnalitico> contactos = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            ResultadoContactoAnalitico c = new ResultadoContactoAnalitico();
            c.setNumeroMostrado("26170000" + i);
            // Contact i receives 70 - 7 * i calls, from 70 down to 21.
            for (int j = 0; j < 70 - i * 7; j++)
                c.registrarEvento(TipoEventoAnalisis.LLAMADA, null);
            contactos.add(c);
        }
        r.setContactos(contactos);
        return r;
    }

    private static EventoAnalitico evento(int id, TipoEventoAnalisis tipo,
                                          String o, String d) {
        EventoCelda ev = new EventoCelda();
        ev.setIdEvento(id);
        ev.setOrigen(o);
        ev.setDestino(d);
        EventoAnalitico a = new EventoAnalitico();
        a.setEvento(ev);
        a.setTipoAnalitico(tipo);
        return a;
    }

    /**
     * Feeds 1000 unified records one by one into the summary through incorporar, then sets fixed
     * relational and cross-temporal counters.
     */
    private static ResultadoAnalisisUnificado construirUnificado() {
        ResultadoAnalisisUnificado r = new ResultadoAnalisisUnificado();
        ResumenUniversoAnaliticoUnificado s = new ResumenUniversoAnaliticoUnificado();
        for (int i = 0; i < 1000; i++) {
            RegistroAnaliticoUnificado x = new RegistroAnaliticoUnificado();
            // Records 0 to 759 come from the calls/SMS/GPRS source, and the remaining 240 come
            // from other sources.
            x.setOrigenDatos(i < 760 ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS
                    : OrigenRegistroAnalitico.OTRAS_FUENTES);
            // The last digit of i picks the type: 0-3 call, 4-5 SMS, 6-8 GPRS and 9 other, which
            // gives 400, 200, 300 and 100 records.
            x.setTipoAnalitico(i % 10 < 4 ? TipoEventoAnalisis.LLAMADA
                    : (i % 10 < 6 ? TipoEventoAnalisis.SMS
                    : (i % 10 < 9 ? TipoEventoAnalisis.GPRS : TipoEventoAnalisis.OTRO)));
            // Every fourth record has an empty cell and every fifth has empty coordinates, so the
            // summary receives 250 records without a cell and 200 without a position.
            x.setCelda(i % 4 == 0 ? "" : "CEL-" + (i % 20));
            x.setLatitud(i % 5 == 0 ? "" : "-32.8");
            x.setLongitud(i % 5 == 0 ? "" : "-68.8");
            // Only other-source records carry a source id, which cycles from 1 to 4 with i % 4.
            if (i >= 760) x.setIdFuenteOtra((long) (1 + (i % 4)));
            s.incorporar(x);
            r.getTemporal().registrar(LocalDate.of(2026, 2, 1).plusDays(i % 28), i % 24);
        }
        r.setResumen(s);
        r.getRelacional().setTotalEntidadesObservadas(118L);
        r.getRelacional().setTotalRelacionesDirectas(42L);
        r.getRelacional().setPuentesEntreAbonadosSeleccionados(7L);
        r.getRelacional().setRelacionesPresentesEnAmbosUniversos(11L);
        r.getActividadTemporalCruzada().setCoincidenciasTotales(63L);
        return r;
    }

    /**
     * Rejects a null icon, an icon below the minimum in either dimension, or an icon whose image
     * is not a BufferedImage; the message gives the actual size, or null.
     */
    private static void validar(ImageIcon icono, int minW, int minH, String nombre) {
        if (icono == null || icono.getIconWidth() < minW || icono.getIconHeight() < minH) {
            throw new IllegalStateException("Dashboard " + nombre + " inválido: "
                    + (icono == null ? "null" : icono.getIconWidth()
                    + "x" + icono.getIconHeight()));
        }
        Image img = icono.getImage();
        if (!(img instanceof BufferedImage)) {
            throw new IllegalStateException("Dashboard " + nombre
                    + " no es BufferedImage.");
        }
    }
}

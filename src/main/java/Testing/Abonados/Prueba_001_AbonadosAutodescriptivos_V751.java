/*
 * Runs six checks on an import configuration whose subscribers are read from the file itself,
 * tallying passes and failures in two static counters. Most scenarios start from a fresh
 * configuration built by base() and add one possible origin for the subscriber: a mapped column, a
 * fixed cell on a sheet, a related lookup sheet, or nothing at all. They then search the messages
 * returned by validar() for a known substring. The last scenario saves a configuration to a
 * temporary file and loads it back. main prints a summary and exits with status 1 if any check
 * failed.
 */
package Testing.Abonados;

import Modelo.CampoImportacionUniversal;
import Modelo.ConfiguracionHojaImportacionUniversal;
import Modelo.ConfiguracionImportacionUniversal;
import Modelo.MapeoCampoImportacion;
import Modelo.ModoClasificacionAbonadosImportacion;
import Modelo.ReglaTemporalImportacion;
import Modelo.RelacionHojasImportacionUniversal;
import Modelo.RolHojaImportacionUniversal;
import Modelo.TipoFuenteImportacionUniversal;

import Servicios.ServicioConfiguracionesImportacion;

import java.io.File;
import java.util.Arrays;

/**
 * Prueba HF38 Parte 6C:
 * Verifica extracción de abonados autodescriptivos y rol ABONADOS.
 */
public final class Prueba_001_AbonadosAutodescriptivos_V751 {

    /**
     * Shared tallies that check increments; main reads them only after every scenario has run, to
     * print the summary and pick the exit status.
     */
    private static int ok;
    private static int fail;

    /**
     * Each scenario builds its own configuration, so the call order only affects the printed
     * output, not the results; a nonzero fail count ends the JVM with status 1, otherwise main
     * returns normally.
     */
    public static void main(String[] args) throws Exception {
        pruebaModoNuevo();
        pruebaColumnaAbonado();
        pruebaCeldaFijaMultihoja();
        pruebaHojaAuxiliarRelacionada();
        pruebaExtraccionInvalida();
        pruebaPersistenciaConfiguracion();

        System.out.println("HF38 PARTE 6C: " + ok + " OK / " + fail + " FALLÓ");
        if (fail > 0) {
            System.exit(1);
        }
    }

    private static void pruebaModoNuevo() {
        check(ModoClasificacionAbonadosImportacion.EXTRAER_DEL_ARCHIVO != null,
                "Existe EXTRAER_DEL_ARCHIVO");
        check(RolHojaImportacionUniversal.ABONADOS.esHojaLookup(),
                "ABONADOS funciona como hoja auxiliar lookup");
    }

    /**
     * Common starting point: subscriber source type, extract-from-file mode, and a temporal rule
     * with no start and no end. Every call returns a new object, so one scenario's changes never
     * reach another.
     */
    private static ConfiguracionImportacionUniversal base() {
        ConfiguracionImportacionUniversal c = new ConfiguracionImportacionUniversal();
        c.setNombre("Prueba HF38 6C");
        c.setTipoFuente(TipoFuenteImportacionUniversal.ABONADO);
        c.setModoClasificacionAbonados(ModoClasificacionAbonadosImportacion.EXTRAER_DEL_ARCHIVO);
        ReglaTemporalImportacion temporal = new ReglaTemporalImportacion();
        temporal.setModoInicio(ReglaTemporalImportacion.ModoInicio.NO_APLICA);
        temporal.setModoFin(ReglaTemporalImportacion.ModoFin.SIN_FIN);
        c.setReglaTemporal(temporal);
        return c;
    }

    /**
     * Single-sheet case where column 0, headed MSISDN, is mapped to ABONADO; it passes when no
     * validation message contains "extraer abonados", so it depends on the exact wording validar
     * produces.
     */
    private static void pruebaColumnaAbonado() {
        ConfiguracionImportacionUniversal c = base();
        c.setMapeos(Arrays.asList(new MapeoCampoImportacion(0, "MSISDN", CampoImportacionUniversal.ABONADO)));

        check(c.validar().stream().noneMatch(x -> x.contains("extraer abonados")),
                "Columna ABONADO habilita extracción");
    }

    /**
     * Multi-sheet case with no ABONADO column, where the origin is a fixed cell; headers are on
     * row 7 and data starts on row 8. Writing "d2" and reading back "D2" shows that
     * setCeldaAbonado upper-cases the A1 reference.
     */
    private static void pruebaCeldaFijaMultihoja() {
        ConfiguracionImportacionUniversal c = base();
        c.setModoMultihoja(true);

        ConfiguracionHojaImportacionUniversal h = new ConfiguracionHojaImportacionUniversal();
        h.setNombreHoja("Salientes");
        h.setRol(RolHojaImportacionUniversal.EVENTOS_SALIENTES);
        h.setFilaEncabezados(7);
        h.setFilaInicioDatos(8);
        h.setCeldaAbonado("d2");
        c.setHojas(Arrays.asList(h));

        check("D2".equals(h.getCeldaAbonado()), "Referencia A1 se normaliza a D2");
        check(c.validar().stream().noneMatch(x -> x.contains("configure ABONADO")),
                "Celda fija de abonado habilita extracción multihoja");
    }

    /**
     * The Eventos sheet maps only CONTRAPARTE on column 0, while Clientes (role ABONADOS) maps the
     * same key plus MSISDN to ABONADO. The relation joins the two sheets on CONTRAPARTE, so the
     * subscriber is reached only through that lookup.
     */
    private static void pruebaHojaAuxiliarRelacionada() {
        ConfiguracionImportacionUniversal c = base();
        c.setModoMultihoja(true);

        ConfiguracionHojaImportacionUniversal ev = new ConfiguracionHojaImportacionUniversal();
        ev.setNombreHoja("Eventos");
        ev.setRol(RolHojaImportacionUniversal.EVENTOS);
        ev.setFilaEncabezados(1);
        ev.setFilaInicioDatos(2);
        ev.setMapeos(Arrays.asList(new MapeoCampoImportacion(0, "LineaKey", CampoImportacionUniversal.CONTRAPARTE)));

        ConfiguracionHojaImportacionUniversal ab = new ConfiguracionHojaImportacionUniversal();
        ab.setNombreHoja("Clientes");
        ab.setRol(RolHojaImportacionUniversal.ABONADOS);
        ab.setFilaEncabezados(1);
        ab.setFilaInicioDatos(2);
        ab.setMapeos(Arrays.asList(
                new MapeoCampoImportacion(0, "LineaKey", CampoImportacionUniversal.CONTRAPARTE),
                new MapeoCampoImportacion(1, "MSISDN", CampoImportacionUniversal.ABONADO)));

        RelacionHojasImportacionUniversal r = new RelacionHojasImportacionUniversal();
        r.setHojaEventos("Eventos");
        r.setHojaReferencia("Clientes");
        r.setClavesEventos(Arrays.asList(CampoImportacionUniversal.CONTRAPARTE));
        r.setClavesReferencia(Arrays.asList(CampoImportacionUniversal.CONTRAPARTE));

        c.setHojas(Arrays.asList(ev, ab));
        c.setRelacionesHojas(Arrays.asList(r));

        check(c.validar().stream().noneMatch(x -> x.contains("configure ABONADO")),
                "Hoja ABONADOS relacionada habilita extracción");
    }

    /**
     * Uses the bare base configuration, with no mappings and no sheets; validation must then
     * return a message containing "mapear el campo ABONADO".
     */
    private static void pruebaExtraccionInvalida() {
        ConfiguracionImportacionUniversal c = base();

        check(c.validar().stream().anyMatch(x -> x.contains("mapear el campo ABONADO")),
                "Extracción sin origen de abonado se rechaza");
    }

    /**
     * Saves a multi-sheet configuration with fixed cell D2 and loads it back, checking that the
     * classification mode and the cell survive. The finally block deletes the temporary file even
     * when saving, loading or a getter throws. The isEmpty guard keeps get(0) from throwing when
     * no sheets come back.
     */
    private static void pruebaPersistenciaConfiguracion() throws Exception {
        ConfiguracionImportacionUniversal c = base();
        c.setModoMultihoja(true);
        ConfiguracionHojaImportacionUniversal h = new ConfiguracionHojaImportacionUniversal();
        h.setNombreHoja("Entrantes");
        h.setRol(RolHojaImportacionUniversal.EVENTOS_ENTRANTES);
        h.setFilaEncabezados(7);
        h.setFilaInicioDatos(8);
        h.setCeldaAbonado("D2");
        c.setHojas(Arrays.asList(h));

        File tmp = File.createTempFile("hf38_6c_", ".beldelor-import");
        try {
            ServicioConfiguracionesImportacion svc = new ServicioConfiguracionesImportacion();
            svc.guardar(c, tmp);
            ConfiguracionImportacionUniversal r = svc.cargar(tmp);
            check(r.getModoClasificacionAbonados() == ModoClasificacionAbonadosImportacion.EXTRAER_DEL_ARCHIVO,
                    "Se persiste EXTRAER_DEL_ARCHIVO");
            check(!r.getHojas().isEmpty() && "D2".equals(r.getHojas().get(0).getCeldaAbonado()),
                    "Se persiste celda fija de abonado");
        } finally {
            tmp.delete();
        }
    }

    /**
     * Records the outcome instead of throwing, so later scenarios still run after a failed check.
     */
    private static void check(boolean condicion, String nombre) {
        if (condicion) {
            ok++;
            System.out.println("[ OK ] " + nombre);
        } else {
            fail++;
            System.out.println("[ FALLÓ ] " + nombre);
        }
    }
}

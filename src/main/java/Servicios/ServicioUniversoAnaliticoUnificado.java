/*
 * Streams analytical records from the database through a classify-and-filter step into a
 * caller-supplied consumer, and builds summaries from that stream. Each record first receives its
 * analytical type from the classifier. It is then checked against the included event types, the
 * date window and the custom criteria held for the configuration. A record that fails is skipped
 * without stopping the walk. A traversal returns false when the DAO or the consumer stops early,
 * and the summary records this as an incomplete walk. Overloads taking a traditional configuration
 * adapt it, carry over its custom criteria, and delegate to the same traversal.
 */
package Servicios;

import BaseDatos.ConexionSQLite;

import DAO.AnalisisUnificadoDAO;
import DAO.OtrasFuentesDAO;

import Modelo.Analisis.ConfiguracionAnalisis;
import Modelo.Analisis.ConfiguracionUniversoAnalitico;
import Modelo.Analisis.ConsumidorRegistroAnalitico;
import Modelo.Analisis.ContextoSinAsignarAnalitico;
import Modelo.Analisis.CriterioAnalisisPersonalizado;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResumenUniversoAnaliticoUnificado;
import Modelo.Analisis.UniversoDatosAnalisis;
import Modelo.FuenteOtra;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

public class ServicioUniversoAnaliticoUnificado {

    private final AnalisisUnificadoDAO dao;
    private final OtrasFuentesDAO otrasFuentesDAO;
    private final ServicioClasificacionRegistroAnalitico clasificador;

    /**
     * Builds its own DAOs and classifier; the package-private constructor below lets code in the
     * same package supply them instead.
     */
    public ServicioUniversoAnaliticoUnificado() {
        this(new AnalisisUnificadoDAO(), new OtrasFuentesDAO(), new ServicioClasificacionRegistroAnalitico());
    }

    ServicioUniversoAnaliticoUnificado(AnalisisUnificadoDAO dao,
              OtrasFuentesDAO otrasFuentesDAO,
              ServicioClasificacionRegistroAnalitico clasificador) {
        this.dao = dao;
        this.otrasFuentesDAO = otrasFuentesDAO;
        this.clasificador = clasificador;
    }

    public ResumenUniversoAnaliticoUnificado resumir(ConfiguracionUniversoAnalitico configuracion) {
        ResumenUniversoAnaliticoUnificado resumen = new ResumenUniversoAnaliticoUnificado();
        // The interrupt flag is checked before and after each record, so interrupting the thread
        // ends the walk quietly and the summary is marked incomplete instead of an exception being
        // raised.
        boolean completo = recorrer(configuracion, registro -> {
            if (Thread.currentThread().isInterrupted()) return false;
            resumen.incorporar(registro);
            return !Thread.currentThread().isInterrupted();
        });
        resumen.setRecorridoCompleto(completo);
        return resumen;
    }

    public boolean recorrer(ConfiguracionUniversoAnalitico configuracion,
                            ConsumidorRegistroAnalitico consumidor) {

        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración del análisis es obligatoria.");
        }
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor analítico es obligatorio.");
        }

        // Validation runs before the criteria lookup and before any DAO traversal starts.
        configuracion.validar();

        UniversoDatosAnalisis universo = configuracion.getUniversoDatos();
        // Criteria are fetched once per traversal and shared by every record, not looked up per
        // record.
        List<CriterioAnalisisPersonalizado> criteriosPersonalizados =
                CacheCriteriosAnalisisPersonalizados.obtener(configuracion);

        // Classification must come before filtering because incluidoPorFiltros compares the type
        // set here. Returning true for an excluded record keeps the DAO iterating, so only the
        // consumer's own false can stop the walk.
        ConsumidorRegistroAnalitico filtrado = registro -> {
            registro.setTipoAnalitico(clasificador.clasificar(registro));
            if (!incluidoPorFiltros(configuracion, registro, criteriosPersonalizados)) {
                return true;
            }
            return consumidor.aceptar(registro);
        };

        if (universo.incluyeLlamadasSmsGprs()) {
            boolean completo = dao.recorrerLlamadasSmsGprs(
                    configuracion.getIdsAbonados(),
                    ContextoSinAsignarAnalitico.incluirSinAsignar(configuracion),
                    filtrado);
            // If the call/SMS/GPRS walk was cut short, the other sources are never visited and the
            // whole traversal reports false.
            if (!completo) return false;
        }

        if (universo.incluyeOtrasFuentes()) {
            // The call part already completed at this point, so the other-sources result decides
            // the overall outcome.
            return dao.recorrerOtrasFuentes(
                    configuracion.getIdsFuentesOtras(),
                    configuracion.isIncluirTodasFuentesOtras(),
                    filtrado);
        }

        // Also reached when the universe includes neither source: nothing is visited and the walk
        // counts as complete.
        return true;
    }

    /**
     * Recorrido cronológico de los registros. A diferencia de
     * {@link #recorrer(ConfiguracionUniversoAnalitico, ConsumidorRegistroAnalitico)},
     * no recorre las dos fuentes por separado: el DAO las entrega como una única
     * secuencia, a la que se aplican los mismos filtros.
     */
    public boolean recorrerCronologicamente(ConfiguracionUniversoAnalitico configuracion,
                                            ConsumidorRegistroAnalitico consumidor) {
        if (configuracion == null) {
            throw new IllegalArgumentException("La configuración del análisis es obligatoria.");
        }
        if (consumidor == null) {
            throw new IllegalArgumentException("El consumidor analítico es obligatorio.");
        }
        configuracion.validar();
        List<CriterioAnalisisPersonalizado> criteriosPersonalizados =
                CacheCriteriosAnalisisPersonalizados.obtener(configuracion);
        // Both sources go to the DAO in one call, with their inclusion flags, and come back as one
        // sequence. The lambda repeats the classify-then-filter wrapper of recorrer, so a change
        // to one should be mirrored in the other.
        return dao.recorrerRegistrosCronologicos(
                configuracion.getIdsAbonados(),
                ContextoSinAsignarAnalitico.incluirSinAsignar(configuracion),
                configuracion.getUniversoDatos().incluyeLlamadasSmsGprs(),
                configuracion.getIdsFuentesOtras(),
                configuracion.getUniversoDatos().incluyeOtrasFuentes(),
                configuracion.isIncluirTodasFuentesOtras(),
                registro -> {
                    registro.setTipoAnalitico(clasificador.clasificar(registro));
                    if (!incluidoPorFiltros(configuracion, registro, criteriosPersonalizados)) {
                        return true;
                    }
                    return consumidor.aceptar(registro);
                });
    }

    public ResumenUniversoAnaliticoUnificado resumir(ConfiguracionAnalisis configuracionTradicional) {
        ConfiguracionUniversoAnalitico adaptada =
                ConfiguracionUniversoAnalitico.desdeConfiguracionTradicional(configuracionTradicional);
        // Copies the custom criteria held for the traditional configuration onto the adapted
        // object before delegating, so the criteria lookup in recorrer returns that same list.
        CacheCriteriosAnalisisPersonalizados.asociar(adaptada,
                CacheCriteriosAnalisisPersonalizados.obtener(configuracionTradicional));
        return resumir(adaptada);
    }

    public boolean recorrer(ConfiguracionAnalisis configuracionTradicional,
                            ConsumidorRegistroAnalitico consumidor) {
        ConfiguracionUniversoAnalitico adaptada =
                ConfiguracionUniversoAnalitico.desdeConfiguracionTradicional(configuracionTradicional);
        CacheCriteriosAnalisisPersonalizados.asociar(adaptada,
                CacheCriteriosAnalisisPersonalizados.obtener(configuracionTradicional));
        return recorrer(adaptada, consumidor);
    }

    public List<FuenteOtra> listarFuentesOtrasDisponibles() {
        // A connection is opened per call and closed by try-with-resources. A database without the
        // other-sources schema yields an empty list rather than an error, and SQL failures are
        // rethrown unchecked.
        try (Connection con = ConexionSQLite.obtenerConexion()) {
            if (!otrasFuentesDAO.existeEsquema(con)) {
                return Collections.emptyList();
            }
            return otrasFuentesDAO.listarFuentes(con);
        } catch (SQLException ex) {
            throw new RuntimeException("No se pudieron listar las fuentes externas disponibles para ANÁLISIS.", ex);
        }
    }

    /**
     * Resume una colección de registros ya obtenida, sin volver a consultar la base
     * de datos. Cada registro se clasifica antes de incorporarlo al resumen.
     */
    public ResumenUniversoAnaliticoUnificado resumirRegistros(Iterable<RegistroAnaliticoUnificado> registros) {
        ResumenUniversoAnaliticoUnificado resumen = new ResumenUniversoAnaliticoUnificado();
        // A null collection gives an empty summary and null elements are skipped. Unlike resumir,
        // no filters, date window or interrupt checks apply here.
        if (registros == null) {
            return resumen;
        }
        for (RegistroAnaliticoUnificado registro : registros) {
            if (registro == null) {
                continue;
            }
            registro.setTipoAnalitico(clasificador.clasificar(registro));
            resumen.incorporar(registro);
        }
        return resumen;
    }

    private boolean incluidoPorFiltros(ConfiguracionUniversoAnalitico configuracion,
                                       RegistroAnaliticoUnificado registro,
                                       List<CriterioAnalisisPersonalizado> criteriosPersonalizados) {

        if (!configuracion.getTiposEventoIncluidos().contains(registro.getTipoAnalitico())) {
            return false;
        }

        // With a bounded period, a record lacking a timestamp is excluded. Both bounds are
        // inclusive: a moment equal to desde or hasta passes, since only isBefore and isAfter
        // reject.
        if (!configuracion.isTodoPeriodo()) {
            LocalDateTime momento = registro.getMomentoTemporal();
            if (momento == null) return false;
            if (momento.isBefore(configuracion.getDesde()) || momento.isAfter(configuracion.getHasta())) {
                return false;
            }
        }

        // Custom criteria are evaluated last, only for records that already passed the type and
        // date checks.
        return EvaluadorCriteriosAnalisisPersonalizados.cumple(registro, criteriosPersonalizados);
    }
}

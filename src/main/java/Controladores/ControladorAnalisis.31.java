package Controladores;
import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.ContextoConsultaReferenciasResultadoAnalitico;
import Modelo.Analisis.ContextoConsultaReferenciasSolicitud;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoContactoEntidadAnalitica;
import Modelo.Analisis.ResultadoContactoPorAbonadoAnalitico;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResultadoTransicionMovilidadUnificada;
import Modelo.Analisis.SolicitudEvidenciaCartograficaAnalitica;
import Modelo.Analisis.TipoEvidenciaCartograficaAnalitica;
import Servicios.ContextoSegmentacionRecorridoAnalitico;

import Vista_Previa.map.MapaPreviewPanel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Keeps the cartographic selection in step with the analysis tables. Each selection method prefers
 * the unified result when it has the needed section. Otherwise it falls back to the base result,
 * and it leaves seleccionCartograficaActual null when neither applies.
 */
public class ControladorAnalisis {

    private final JLabel lblEstadoFiltros;
    private final MapaPreviewPanel mapaAnalitico;
    private final JTable tablaContactos; private final JTable tablaRelacionesDirectas;
    private final JTable tablaContactosComunes; private final JTable tablaContactosExclusivos;
    private final JTable tablaMovilidad; private final JTable tablaGprs;
    /**
     * These lists hold the mobility rows in table order, so a model row index from tablaMovilidad
     * maps straight to an element here.
     */
    private List<ResultadoTransicionMovilidadAnalitica> transicionesMovilidadMostradas;
    private List<ResultadoTransicionMovilidadUnificada> transicionesMovilidadUnificadasMostradas;
    private SolicitudEvidenciaCartograficaAnalitica seleccionCartograficaActual; private ResultadoAnalisisBase ultimoResultado; private ResultadoAnalisisUnificado ultimoResultadoUnificado;

    /**
     * Builds the map request for the selected mobility transition. Only the unified branch draws
     * the map; the base branch only records the request.
     */
    private void seleccionarMovilidadActual() {
        // Cleared first so that every early return below leaves no stale request behind when the
        // action state is refreshed.
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getEspacialMovilidad() != null) {
            int fila = filaModeloSeleccionada(tablaMovilidad);
            // The check is against the shown list, not the result's own list, because the table
            // rows come from the shown list.
            if (fila < 0 || fila >= transicionesMovilidadUnificadasMostradas.size()) {
                // Only in the unified branch does an empty or out-of-range selection also wipe the
                // map; the base branch leaves the map as it is.
                if (mapaAnalitico != null) {
                    mapaAnalitico.limpiar();
                }
                actualizarEstadoAccionesCartograficas();
                return;
            }
            ResultadoTransicionMovilidadUnificada t = transicionesMovilidadUnificadasMostradas.get(fila);
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(TipoEvidenciaCartograficaAnalitica.TRANSICION_MOVILIDAD,
                    "MOV-U:" + t.getEntidad() + ":" + t.getDesde() + ">" + t.getHacia(), t.getEntidad(), t.getDesde() + " → " + t.getHacia(),
                    "Transición observada entre ubicaciones. La línea cartográfica representa la secuencia entre observaciones y no una ruta física exacta.");
            solicitud.setDesde(t.getPrimera()); solicitud.setHasta(t.getUltima());
            // Query context is attached only when the transition carries one; a null lookup leaves
            // the request without it.
            ConsultaReferenciasContextualesAnaliticas consultaTransicion = ContextoConsultaReferenciasResultadoAnalitico.obtener(t);
            if (consultaTransicion != null) {
                ContextoConsultaReferenciasSolicitud.asociar(solicitud, consultaTransicion);
            }
            solicitud.agregarReferencias(t.getEvidenciasMuestra());
            // The segmentation key uses the "MOV:" prefix while the request reference uses
            // "MOV-U:"; both are built from entity, origin and destination.
            ContextoSegmentacionRecorridoAnalitico.asociar(solicitud, t.getEvidenciasMuestra(),
                    "MOV:" + t.getEntidad() + ":" + t.getDesde() + ">" + t.getHacia());
            seleccionCartograficaActual = solicitud;
            lblEstadoFiltros.setText(t.getEntidad() + " · " + t.getDesde() + " → " + t.getHacia()
                    + " · " + t.getDistanciaVisible()
                    + (t.getIntervalosExtensos() > 0L ? " · " + t.getIntervalosExtensos() + " intervalo(s) extenso(s)" : "")
                    + (t.getAlertasCompatibilidad() > 0L ? " · REVISAR compatibilidad espacio-temporal" : ""));
            presentarMapaUnificadoAsincrono(mapaAnalitico, solicitud, true);
            actualizarEstadoAccionesCartograficas();
            return;
        }
        // Without a unified mobility section or base mobility data there is nothing to select; the
        // action state is still refreshed.
        if (ultimoResultado == null || ultimoResultado.getMovilidad() == null) { actualizarEstadoAccionesCartograficas(); return; }
        int fila = filaModeloSeleccionada(tablaMovilidad);
        List<ResultadoTransicionMovilidadAnalitica> transiciones = transicionesMovilidadMostradas;
        if (fila < 0 || fila >= transiciones.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        ResultadoTransicionMovilidadAnalitica t = transiciones.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(TipoEvidenciaCartograficaAnalitica.TRANSICION_MOVILIDAD,
                t.getReferenciaAnalitica(), t.getEntidad(), t.getDesdeVisible() + " → " + t.getHaciaVisible(),
                t.getTipoMovilidad().getTextoVisible() + ". Distancia aproximada: " + t.getDistanciaVisible()
                        + ". Secuencia temporal observada entre dos celdas. No representa una trayectoria física exacta del dispositivo.");
        // The base branch ties the request to event ids, whereas the unified branch above uses
        // evidence references.
        solicitud.setDesde(t.getPrimera()); solicitud.setHasta(t.getUltima()); solicitud.agregarIdsEventos(t.getIdsEventos());
        ContextoSegmentacionRecorridoAnalitico.asociarIdsEventos(solicitud, t.getIdsEventos(),
                "MOV:" + t.getEntidad() + ":" + t.getDesdeVisible() + ">" + t.getHaciaVisible());
        seleccionCartograficaActual = solicitud; actualizarEstadoAccionesCartograficas();
    }

    /**
     * Builds the request for the selected direct relation, unified first, then base.
     */
    private void seleccionarRelacionDirectaActual() {
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getRelacional() != null) {
            int fila = filaModeloSeleccionada(tablaRelacionesDirectas);
            List<ResultadoRelacionDirectaUnificada> relaciones = ultimoResultadoUnificado.getRelacional().getRelacionesDirectas();
            if (fila < 0 || fila >= relaciones.size()) { actualizarEstadoAccionesCartograficas(); return; }
            ResultadoRelacionDirectaUnificada r = relaciones.get(fila);
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                    "UNI-DIRECTA:" + r.getClaveA() + ":" + r.getClaveB(), r.getEntidadA() + " / " + r.getEntidadB(),
                    "Relación directa del universo analizado",
                    "Referencias de comunicación o relación Nro A / Nro B conservadas en su repositorio de origen.");
            solicitud.setDesde(r.getPrimera()); solicitud.setHasta(r.getUltima());
            ContextoConsultaReferenciasSolicitud.asociar(solicitud, ConsultaReferenciasContextualesAnaliticas.parDirecto(
                    r.getClaveA(), r.getClaveB(), "Relación directa · " + r.getEntidadA() + " / " + r.getEntidadB()));
            solicitud.agregarReferencias(r.getEvidenciasMuestra());
            seleccionCartograficaActual = solicitud; actualizarEstadoAccionesCartograficas(); return;
        }
        if (ultimoResultado == null || ultimoResultado.getRelacional() == null) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        int fila = filaModeloSeleccionada(tablaRelacionesDirectas);
        List<ResultadoRelacionDirectaAnalitica> relaciones = ultimoResultado.getRelacional().getRelacionesDirectas();
        if (fila < 0 || fila >= relaciones.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        ResultadoRelacionDirectaAnalitica relacion = relaciones.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                referenciaParNoDirigida("DIRECTA", relacion.getIdEntidadA(), relacion.getIdEntidadB()),
                relacion.getEntidadA() + " / " + relacion.getEntidadB(), "Comunicación directa entre entidades analizadas",
                "Representación de las celdas asociadas exclusivamente a los eventos que componen la relación directa seleccionada.");
        solicitud.setDesde(relacion.getPrimera()); solicitud.setHasta(relacion.getUltima());
        solicitud.agregarIdsEventos(relacion.getIdsEventos());
        seleccionCartograficaActual = solicitud; actualizarEstadoAccionesCartograficas();
    }

    /**
     * The contacts table in the unified case shows all contacts first and then the supplementary
     * direct relations.
     */
    private void seleccionarContactoPorAbonadoActual() {
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getRelacional() != null) {
            List<ResultadoContactoUnificado> contactos = contactosTodosUnificados(ultimoResultadoUnificado.getRelacional());
            int fila = filaModeloSeleccionada(tablaContactos);
            if (fila < 0) { actualizarEstadoAccionesCartograficas(); return; }
            // Rows past the contacts map to supplementary relations. With 10 contacts, row 12
            // selects suplementarias index 2.
            if (fila >= contactos.size()) {
                List<ResultadoRelacionDirectaUnificada> suplementarias = relacionesSuplementariasTodosContactos(
                        ultimoResultadoUnificado, ultimoResultadoUnificado.getRelacional());
                int indiceRelacion = fila - contactos.size();
                if (indiceRelacion < 0 || indiceRelacion >= suplementarias.size()) {
                    actualizarEstadoAccionesCartograficas();
                    return;
                }
                ResultadoRelacionDirectaUnificada relacion = suplementarias.get(indiceRelacion);
                // Null entries in either list are treated as no selection.
                if (relacion == null) { actualizarEstadoAccionesCartograficas(); return; }
                SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                        "CONTACTO_DIRECTO_UNIFICADO:" + relacion.getClaveA() + ":" + relacion.getClaveB(),
                        relacion.getEntidadA() + " / " + relacion.getEntidadB(), "Relación directa observada",
                        "Referencias trazables conservadas por la relación directa dentro del universo efectivo. La vista reutiliza el resultado calculado y no vuelve a consultar la Base de Datos.");
                solicitud.setDesde(relacion.getPrimera()); solicitud.setHasta(relacion.getUltima());
                ContextoConsultaReferenciasSolicitud.asociar(solicitud, ConsultaReferenciasContextualesAnaliticas.parDirecto(
                        relacion.getClaveA(), relacion.getClaveB(),
                        "Relación directa · " + relacion.getEntidadA() + " / " + relacion.getEntidadB()));
                solicitud.agregarReferencias(relacion.getEvidenciasMuestra());
                seleccionCartograficaActual = solicitud; actualizarEstadoAccionesCartograficas(); return;
            }
            ResultadoContactoUnificado contacto = contactos.get(fila);
            if (contacto == null) { actualizarEstadoAccionesCartograficas(); return; }
            // When no subscriber names are visible, the owner label falls back to "Entidad del
            // universo".
            String propietarios = contacto.getAbonadosVisibles().isEmpty() ? "Entidad del universo" : String.join(" / ", contacto.getAbonadosVisibles());
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                    "CONTACTO_UNIFICADO:" + contacto.getClaveContacto(), propietarios + " / " + contacto.getContactoVisible(),
                    contacto.getClasificacion() == ResultadoContactoUnificado.Clasificacion.COMUN ? "Contacto común" : "Contacto exclusivo",
                    "Referencias trazables conservadas por el contacto dentro del universo efectivo. La vista reutiliza el resultado calculado y no vuelve a consultar la Base de Datos.");
            solicitud.setDesde(contacto.getPrimera()); solicitud.setHasta(contacto.getUltima());
            List<String> propietariosPersistentes = new ArrayList<>();
            // Only non-null, positive subscriber ids become persistent owner keys in the form
            // "ABONADO:id".
            for (Long idAbonado : contacto.getIdsAbonados()) {
                if (idAbonado != null && idAbonado > 0L) propietariosPersistentes.add("ABONADO:" + idAbonado);
            }
            // If no id qualifies, the visible subscriber names are used as owner keys instead.
            // Either way the keys are joined with "|".
            if (propietariosPersistentes.isEmpty()) {
                propietariosPersistentes.addAll(contacto.getAbonadosVisibles());
            }
            ContextoConsultaReferenciasSolicitud.asociar(solicitud, ConsultaReferenciasContextualesAnaliticas.contactoEntidades(
                    contacto.getClaveContacto(), String.join("|", propietariosPersistentes),
                    (contacto.getClasificacion() == ResultadoContactoUnificado.Clasificacion.COMUN ? "Contacto común · " : "Contacto exclusivo · ")
                            + contacto.getContactoVisible()));
            solicitud.agregarReferencias(contacto.getEvidenciasMuestra());
            seleccionCartograficaActual = solicitud; actualizarEstadoAccionesCartograficas(); return;
        }
        // Base fallback: the row indexes getContactosPorAbonado directly, with no supplementary
        // rows.
        if (ultimoResultado == null || ultimoResultado.getRelacional() == null) { actualizarEstadoAccionesCartograficas(); return; }
        List<ResultadoContactoPorAbonadoAnalitico> contactos = ultimoResultado.getRelacional().getContactosPorAbonado();
        int fila = filaModeloSeleccionada(tablaContactos);
        if (fila < 0 || fila >= contactos.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        ResultadoContactoPorAbonadoAnalitico contacto = contactos.get(fila);
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                "CONTACTO_ABONADO:" + contacto.getIdEntidad() + ":" + contacto.getClaveContraparte(),
                contacto.getEntidadVisible(), contacto.getClasificacion().getTextoVisible() + ": " + contacto.getContraparteVisible(),
                "Representación de las celdas asociadas exclusivamente a las interacciones entre "
                        + contacto.getEntidadVisible() + " y " + contacto.getContraparteVisible()
                        + ". La clasificación corresponde al universo analítico actual.");
        solicitud.setDesde(contacto.getPrimera()); solicitud.setHasta(contacto.getUltima());
        solicitud.agregarIdsEventos(contacto.getIdsEventos());
        seleccionCartograficaActual = solicitud; actualizarEstadoAccionesCartograficas();
    }

    /**
     * GPRS selection exists only for the unified result. With no synthesis, the request stays null
     * and only the action state is refreshed.
     */
    private void seleccionarGprsActual() {
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getSintesis() != null) {
            int fila = filaModeloSeleccionada(tablaGprs);
            if (fila < 0) { actualizarEstadoAccionesCartograficas(); return; }
            ResultadoPerfilEntidadUnificado perfil = null;
            int indice = 0;
            // The GPRS table lists only non-null profiles with at least one GPRS event, so the row
            // is counted over those alone. With profile GPRS counts [0, 5, 3], row 1 selects the
            // third profile.
            for (ResultadoPerfilEntidadUnificado candidato : ultimoResultadoUnificado.getSintesis().getPerfiles()) {
                if (candidato == null || candidato.getGprs() <= 0L) continue;
                // The index advances only past the filters above, so skipped profiles do not shift
                // the row count.
                if (indice++ == fila) { perfil = candidato; break; }
            }
            // A row beyond the qualifying profiles leaves perfil null and selects nothing.
            if (perfil == null) { actualizarEstadoAccionesCartograficas(); return; }
            // A persistent subscriber id takes precedence over the entity key.
            String clavePersistente = perfil.getIdAbonado() != null
                    ? "ABONADO:" + perfil.getIdAbonado() : perfil.getClaveEntidad();
            // The same set id goes to both the query and the request, so the two refer to the same
            // set.
            String idConjunto = "GPRS-" + normalizarTextoInteraccion(perfil.getEntidadVisible());
            ConsultaReferenciasContextualesAnaliticas consulta =
                    ConsultaReferenciasContextualesAnaliticas.gprsEntidad(
                            "GPRS · " + perfil.getEntidadVisible(),
                            "Eventos GPRS de la entidad seleccionada dentro del período analizado",
                            clavePersistente, perfil.getPrimera(), perfil.getUltima()).conIdConjunto(idConjunto);
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                    TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS, idConjunto,
                    perfil.getEntidadVisible(), "Actividad GPRS · " + perfil.getGprs() + " evento(s)",
                    "Referencias exactas de actividad GPRS de la entidad seleccionada. La selección reutiliza el análisis vigente y no lo recalcula.");
            solicitud.setDesde(perfil.getPrimera()); solicitud.setHasta(perfil.getUltima());
            ContextoConsultaReferenciasSolicitud.asociar(solicitud, consulta);
            solicitud.agregarReferencias(perfil.getEvidenciasMuestra());
            seleccionCartograficaActual = solicitud; actualizarEstadoAccionesCartograficas(); return;
        }
        actualizarEstadoAccionesCartograficas();
    }

    /**
     * Shares the common/exclusive logic; only the table and the flag differ.
     */
    private void seleccionarContactoComunActual() {
        seleccionarContactoEntidadActual(tablaContactosComunes, true);
    }

    private void seleccionarContactoExclusivoActual() {
        seleccionarContactoEntidadActual(tablaContactosExclusivos, false);
    }

    /**
     * Builds the request for a common or exclusive contact. The flag picks the source list, the
     * labels and the reference prefix.
     */
    private void seleccionarContactoEntidadActual(JTable tabla, boolean comun) {
        seleccionCartograficaActual = null;
        if (ultimoResultadoUnificado != null && ultimoResultadoUnificado.getRelacional() != null) {
            List<ResultadoContactoUnificado> contactos = comun
                    ? ultimoResultadoUnificado.getRelacional().getContactosComunes()
                    : ultimoResultadoUnificado.getRelacional().getContactosExclusivos();
            int fila = filaModeloSeleccionada(tabla);
            if (fila < 0 || fila >= contactos.size()) {
                actualizarEstadoAccionesCartograficas();
                return;
            }
            ResultadoContactoUnificado c = contactos.get(fila);
            String clase = comun ? "Contacto común" : "Contacto exclusivo";
            SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                    "UNI-CONTACTO:" + c.getClaveContacto(), String.join(", ", c.getAbonadosVisibles()),
                    clase + " " + c.getContactoVisible(),
                    "Referencias del contacto en LLAMADAS/SMS/GPRS y/o OTRAS FUENTES, sin promoción automática a abonado.");
            solicitud.setDesde(c.getPrimera()); solicitud.setHasta(c.getUltima());
            ContextoConsultaReferenciasSolicitud.asociar(solicitud, ConsultaReferenciasContextualesAnaliticas.contactoEntidades(
                    c.getClaveContacto(), String.join("|", c.getAbonadosVisibles()), clase + " · " + c.getContactoVisible()));
            solicitud.agregarReferencias(c.getEvidenciasMuestra());
            seleccionCartograficaActual = solicitud; actualizarEstadoAccionesCartograficas(); return;
        }
        if (ultimoResultado == null || ultimoResultado.getRelacional() == null) { actualizarEstadoAccionesCartograficas(); return; }
        List<ResultadoContactoEntidadAnalitica> contactos = comun
                ? ultimoResultado.getRelacional().getContactosComunes()
                : ultimoResultado.getRelacional().getContactosExclusivos();
        int fila = filaModeloSeleccionada(tabla);
        if (fila < 0 || fila >= contactos.size()) {
            actualizarEstadoAccionesCartograficas();
            return;
        }
        ResultadoContactoEntidadAnalitica contacto = contactos.get(fila);
        // Common contacts show every related entity, while exclusive contacts show only their
        // single owning entity.
        String entidades = comun ? contacto.getEntidadesVisible() : contacto.getEntidadExclusivaVisible();
        String clase = comun ? "Contacto común" : "Contacto exclusivo";
        // The reference prefix separates common from exclusive contacts that share a normalized
        // key.
        SolicitudEvidenciaCartograficaAnalitica solicitud = nuevaSolicitud(
                TipoEvidenciaCartograficaAnalitica.SELECCION_EVENTOS,
                comun ? "CONTACTO:" + contacto.getClaveNormalizada()
                        : "CONTACTO_EXCLUSIVO:" + contacto.getClaveNormalizada(),
                entidades, clase + " " + contacto.getNumeroMostrado(),
                "Representación de las celdas asociadas a las interacciones del "
                        + clase.toLowerCase(Locale.ROOT) + " seleccionado.");
        solicitud.setDesde(contacto.getPrimera()); solicitud.setHasta(contacto.getUltima());
        solicitud.agregarIdsEventos(contacto.getIdsEventos());
        seleccionCartograficaActual = solicitud; actualizarEstadoAccionesCartograficas();
    }

}

package Modelo.Analisis;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Both constructors are private, so instances come only from the static factories or the copy
 * methods. Every String field passes through limpiar, so none of them is ever null.
 */
public final class ConsultaReferenciasContextualesAnaliticas {

    /**
     * The kind decides how valor, valorSecundario and the date range are read. prefijoId gives a
     * few kinds their own id prefix, and every other kind uses CONJUNTO.
     */
    public enum Tipo {
        REFERENCIAS_EXPLICITAS,
        TIPO_EVENTO,
        DURACION_LLAMADA,
        IMEI,
        IMSI,
        IP,
        CON_IMEI,
        CON_IMSI,
        CON_IP,
        TIPO_TRAFICO,
        ESPACIAL_UTILIZABLE,
        CON_LOCALIDAD,
        CON_PROVINCIA,
        CELDA,
        CELDAS,
        LOCALIDAD,
        PROVINCIA,
        PAR_DIRECTO,
        CONTACTO_ENTIDADES,
        ENTIDADES_PERIODO,
        PERFIL_ENTIDAD,
        GPRS_ENTIDAD,
        PERFIL_TIPO_EVENTO,
        PERFIL_HORA,
        PERFIL_DIA_SEMANA,
        PERFIL_DIRECCION,
        PERFIL_CELDA,
        PERFIL_REPOSITORIO,
        PERFIL_TECNICA,
        PERFIL_ESPACIAL,
        COINCIDENCIA_ESPACIAL_EXACTA,
        TRANSICION_MOVILIDAD_EXACTA,
        VIAJE_MOVILIDAD_EXACTO,
        MOVILIDAD_CONJUNTA_EXACTA,
        COINCIDENCIA_ENTIDADES_TEMPORAL_EXACTA,
        COINCIDENCIA_TEMPORAL_EXACTA,
        SUCESION_TEMPORAL_EXACTA,
        ALTERNANCIA_TEMPORAL_EXACTA,
        UNION_EXACTA,
        VINCULO_TECNICO,
        ENTIDAD_TECNICA,
        TIMELINE_INTERVALO_EXACTO
    }

    private final Tipo tipo;
    private final String titulo;
    private final String criterioVisible;
    /**
     * Primary key or value of the criterion, such as an entity key, a cell or a profile key,
     * depending on the kind.
     */
    private final String valor;
    private final String valorSecundario;
    /**
     * Every factory stores -1 here except duracionLlamada, which stores the caller's index as
     * given, with no range check.
     */
    private final int indiceRangoDuracion;
    /**
     * Only explicitas supplies a list; all other factories leave this empty.
     */
    private final List<ReferenciaRegistroAnalitico> referencias;
    /**
     * Null unless the factory takes a time window. The constructor does not check that desde comes
     * before hasta.
     */
    private final LocalDateTime desde;
    private final LocalDateTime hasta;
    /** Subconsultas integradas como conjuntos de referencias. Se usa para UNION_EXACTA. */
    private final List<ConsultaReferenciasContextualesAnaliticas> subconsultas;
    /** Grupos asociados a las subconsultas integradas. */
    private final List<String> gruposSubconsultas;
    /** Identificador de consulta/conjunto, independiente del título visible. */
    private String idConjunto = "";

    /**
     * Delegates with null subquery lists, which the full constructor turns into empty lists.
     */
    private ConsultaReferenciasContextualesAnaliticas(
            Tipo tipo,
            String titulo,
            String criterioVisible,
            String valor,
            String valorSecundario,
            int indiceRangoDuracion,
            List<ReferenciaRegistroAnalitico> referencias,
            LocalDateTime desde,
            LocalDateTime hasta) {
        this(tipo, titulo, criterioVisible, valor, valorSecundario, indiceRangoDuracion,
                referencias, desde, hasta, null, null);
    }

    private ConsultaReferenciasContextualesAnaliticas(
            Tipo tipo,
            String titulo,
            String criterioVisible,
            String valor,
            String valorSecundario,
            int indiceRangoDuracion,
            List<ReferenciaRegistroAnalitico> referencias,
            LocalDateTime desde,
            LocalDateTime hasta,
            List<ConsultaReferenciasContextualesAnaliticas> subconsultas,
            List<String> gruposSubconsultas) {
        // A null kind falls back to REFERENCIAS_EXPLICITAS, so getTipo never returns null.
        this.tipo = tipo == null ? Tipo.REFERENCIAS_EXPLICITAS : tipo;
        this.titulo = limpiar(titulo);
        this.criterioVisible = limpiar(criterioVisible);
        this.valor = limpiar(valor);
        this.valorSecundario = limpiar(valorSecundario);
        this.indiceRangoDuracion = indiceRangoDuracion;
        // Copies the caller's list and wraps the copy as read-only, so later changes to the
        // argument don't reach this query. The getter hands out that same read-only view. The
        // elements themselves are shared, not copied.
        this.referencias = referencias == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(referencias));
        this.desde = desde;
        this.hasta = hasta;
        // Same copy-and-wrap rule for the subqueries and their group labels; a null argument
        // becomes an empty list.
        this.subconsultas = subconsultas == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(subconsultas));
        this.gruposSubconsultas = gruposSubconsultas == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(gruposSubconsultas));
    }

    /**
     * The only factory that carries an explicit reference list. It has no value operand and no
     * time window.
     */
    public static ConsultaReferenciasContextualesAnaliticas explicitas(
            String titulo,
            String criterio,
            List<ReferenciaRegistroAnalitico> referencias) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.REFERENCIAS_EXPLICITAS, titulo, criterio, "", "", -1, referencias, null, null);
    }

    public static ConsultaReferenciasContextualesAnaliticas tipoEvento(String titulo, TipoEventoAnalisis tipo) {
        // A null event type gives an empty value, and the criterion text then ends right after
        // "igual a ".
        String v = tipo == null ? "" : tipo.name();
        return nueva(Tipo.TIPO_EVENTO, titulo, "Tipo de evento es igual a " + v, v);
    }

    /**
     * The trimmed label is used for the title, the criterion text and valor alike; the index is
     * kept unchanged for later lookup.
     */
    public static ConsultaReferenciasContextualesAnaliticas duracionLlamada(int indice, String etiqueta) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.DURACION_LLAMADA,
                "Llamadas · " + limpiar(etiqueta),
                "Duración de llamada es igual a " + limpiar(etiqueta),
                limpiar(etiqueta),
                "",
                indice,
                null,
                null,
                null);
    }

    public static ConsultaReferenciasContextualesAnaliticas imei(String valor) {
        // The raw value goes to nueva, and the constructor trims it there; the title and criterion
        // text use the trimmed form.
        return nueva(Tipo.IMEI, "IMEI " + limpiar(valor), "IMEI es igual a " + limpiar(valor), valor);
    }

    public static ConsultaReferenciasContextualesAnaliticas imsi(String valor) {
        return nueva(Tipo.IMSI, "IMSI " + limpiar(valor), "IMSI es igual a " + limpiar(valor), valor);
    }

    public static ConsultaReferenciasContextualesAnaliticas ip(String valor) {
        return nueva(Tipo.IP, "IP " + limpiar(valor), "IP es igual a " + limpiar(valor), valor);
    }

    public static ConsultaReferenciasContextualesAnaliticas conImei() {
        return nueva(Tipo.CON_IMEI, "Registros con IMEI", "Referencias con IMEI informado", "");
    }

    public static ConsultaReferenciasContextualesAnaliticas conImsi() {
        return nueva(Tipo.CON_IMSI, "Registros con IMSI", "Referencias con IMSI informado", "");
    }

    public static ConsultaReferenciasContextualesAnaliticas conIp() {
        return nueva(Tipo.CON_IP, "Registros con IP", "Referencias con IP informada", "");
    }

    public static ConsultaReferenciasContextualesAnaliticas tipoTrafico(String valor) {
        return nueva(Tipo.TIPO_TRAFICO, "Tráfico / evento " + limpiar(valor), "Tráfico / evento es igual a " + limpiar(valor), valor);
    }

    public static ConsultaReferenciasContextualesAnaliticas espacialUtilizable(String titulo) {
        // A null or blank title is replaced with the default display title.
        return nueva(Tipo.ESPACIAL_UTILIZABLE, limpiar(titulo).isEmpty() ? "Observaciones espaciales" : limpiar(titulo), "Referencias con información espacial utilizable", "");
    }

    public static ConsultaReferenciasContextualesAnaliticas conLocalidad() {
        return nueva(Tipo.CON_LOCALIDAD, "Localidades", "Referencias con localidad informada", "");
    }

    public static ConsultaReferenciasContextualesAnaliticas conProvincia() {
        return nueva(Tipo.CON_PROVINCIA, "Provincias", "Referencias con provincia informada", "");
    }

    public static ConsultaReferenciasContextualesAnaliticas celda(String valor) {
        String v = limpiar(valor);
        return nueva(Tipo.CELDA, "Celda / ubicación " + v, "Celda / ubicación es igual a " + v, v);
    }

    public static ConsultaReferenciasContextualesAnaliticas celdas(String valoresSeparados, String titulo) {
        String v = limpiar(valoresSeparados);
        return nueva(
                Tipo.CELDAS,
                limpiar(titulo).isEmpty() ? "Celdas / ubicaciones seleccionadas" : limpiar(titulo),
                "Celda / ubicación pertenece exactamente a la selección: " + v.replace("\u001F", " | "),
                v);
    }

    public static ConsultaReferenciasContextualesAnaliticas localidad(String valor) {
        String v = limpiar(valor);
        return nueva(Tipo.LOCALIDAD, "Localidad " + v, "Localidad es igual a " + v, v);
    }

    public static ConsultaReferenciasContextualesAnaliticas provincia(String valor) {
        String v = limpiar(valor);
        return nueva(Tipo.PROVINCIA, "Provincia " + v, "Provincia es igual a " + v, v);
    }

    /**
     * The two ends of the relation go to valor and valorSecundario in the order given, with no
     * packing.
     */
    public static ConsultaReferenciasContextualesAnaliticas parDirecto(String claveA, String claveB, String titulo) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.PAR_DIRECTO,
                limpiar(titulo),
                "Todas las referencias de la relación directa entre " + limpiar(claveA) + " y " + limpiar(claveB),
                limpiar(claveA),
                limpiar(claveB),
                -1,
                null,
                null,
                null);
    }

    /**
     * The whole separated list of entities is kept as one string in valorSecundario.
     */
    public static ConsultaReferenciasContextualesAnaliticas contactoEntidades(String contacto, String entidadesSeparadas, String titulo) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.CONTACTO_ENTIDADES,
                limpiar(titulo),
                "Todas las referencias directas del contacto " + limpiar(contacto) + " con las entidades del resultado seleccionado",
                limpiar(contacto),
                limpiar(entidadesSeparadas),
                -1,
                null,
                null,
                null);
    }

    public static ConsultaReferenciasContextualesAnaliticas entidadesPeriodo(
            String titulo,
            String criterio,
            String clavesSeparadas,
            LocalDateTime desde,
            LocalDateTime hasta) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.ENTIDADES_PERIODO,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavesSeparadas),
                "",
                -1,
                null,
                desde,
                hasta);
    }

    /**
     * Profile factories share one layout: the profile key goes in valor, an optional detail goes
     * in valorSecundario, and the window goes in desde/hasta.
     */
    public static ConsultaReferenciasContextualesAnaliticas perfilEntidad(
            String titulo,
            String criterio,
            String clavePerfil,
            LocalDateTime desde,
            LocalDateTime hasta) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.PERFIL_ENTIDAD,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavePerfil),
                "",
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas gprsEntidad(
            String titulo,
            String criterio,
            String clavePerfil,
            LocalDateTime desde,
            LocalDateTime hasta) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.GPRS_ENTIDAD,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavePerfil),
                "",
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas perfilTipoEvento(
            String titulo,
            String criterio,
            String clavePerfil,
            TipoEventoAnalisis tipoEvento,
            LocalDateTime desde,
            LocalDateTime hasta) {
        // The event type is stored by its enum name, or as empty text when it is null.
        String tipo = tipoEvento == null ? "" : tipoEvento.name();
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.PERFIL_TIPO_EVENTO,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavePerfil),
                tipo,
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas perfilHora(
            String titulo,
            String criterio,
            String clavePerfil,
            int hora,
            LocalDateTime desde,
            LocalDateTime hasta) {
        // Clamps to 0..23 before storing the hour as decimal text, e.g. 25 becomes "23" and -3
        // becomes "0".
        int segura = Math.max(0, Math.min(23, hora));
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.PERFIL_HORA,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavePerfil),
                String.valueOf(segura),
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas perfilDiaSemana(
            String titulo,
            String criterio,
            String clavePerfil,
            int diaIso,
            LocalDateTime desde,
            LocalDateTime hasta) {
        // Clamps to 1..7, e.g. 0 becomes "1" and 9 becomes "7".
        int seguro = Math.max(1, Math.min(7, diaIso));
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.PERFIL_DIA_SEMANA,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavePerfil),
                String.valueOf(seguro),
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas perfilDireccion(
            String titulo,
            String criterio,
            String clavePerfil,
            String claveEntidadVisible,
            String direccion,
            LocalDateTime desde,
            LocalDateTime hasta) {
        String descriptor = limpiar(direccion).toUpperCase(Locale.ROOT) + "\u001F" + limpiar(claveEntidadVisible);
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.PERFIL_DIRECCION,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavePerfil),
                descriptor,
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas perfilCelda(
            String titulo,
            String criterio,
            String clavePerfil,
            String celda,
            LocalDateTime desde,
            LocalDateTime hasta) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.PERFIL_CELDA,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavePerfil),
                limpiar(celda),
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas perfilEspacial(
            String titulo,
            String criterio,
            String clavePerfil,
            LocalDateTime desde,
            LocalDateTime hasta) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.PERFIL_ESPACIAL,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavePerfil),
                "",
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas perfilTecnica(
            String titulo,
            String criterio,
            String clavePerfil,
            LocalDateTime desde,
            LocalDateTime hasta) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.PERFIL_TECNICA,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavePerfil),
                "",
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas perfilRepositorio(
            String titulo,
            String criterio,
            String clavePerfil,
            String repositorio,
            LocalDateTime desde,
            LocalDateTime hasta) {
        // The repository name is upper-cased with Locale.ROOT, so matching on valorSecundario is
        // case-insensitive at creation time.
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.PERFIL_REPOSITORIO,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(clavePerfil),
                limpiar(repositorio).toUpperCase(Locale.ROOT),
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas coincidenciaEspacialExacta(
            String titulo,
            String criterio,
            String claveA,
            String claveB,
            TipoCoincidenciaEspacialUnificada tipoCoincidencia,
            boolean historica,
            LocalDateTime desde,
            LocalDateTime hasta) {
        // A null match type defaults to MISMA_CELDA, and the historical flag becomes "H" or "T".
        String descriptor = (tipoCoincidencia == null
                ? TipoCoincidenciaEspacialUnificada.MISMA_CELDA.name()
                : tipoCoincidencia.name()) + "\u001F" + (historica ? "H" : "T");
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.COINCIDENCIA_ESPACIAL_EXACTA,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(claveA),
                limpiar(claveB) + "\u001F" + descriptor,
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas transicionMovilidadExacta(
            String titulo,
            String criterio,
            String claveEntidad,
            String claveDesde,
            String claveHacia,
            LocalDateTime desde,
            LocalDateTime hasta) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.TRANSICION_MOVILIDAD_EXACTA,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(claveEntidad),
                limpiar(claveDesde) + "\u001F" + limpiar(claveHacia),
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas viajeMovilidadExacto(
            String titulo,
            String criterio,
            String claveEntidad,
            LocalDateTime desde,
            LocalDateTime hasta) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.VIAJE_MOVILIDAD_EXACTO,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(claveEntidad),
                "",
                -1,
                null,
                desde,
                hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas coincidenciaEntidadesTemporalExacta(
            String titulo,
            String criterio,
            String claveA,
            String claveB,
            long ventanaSegundos) {
        // The window in seconds is appended as given, with no minimum, and this kind carries no
        // date range.
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.COINCIDENCIA_ENTIDADES_TEMPORAL_EXACTA,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(claveA),
                limpiar(claveB) + "\u001F" + ventanaSegundos,
                -1,
                null,
                null,
                null);
    }

    public static ConsultaReferenciasContextualesAnaliticas unionExacta(
            String titulo,
            String criterio,
            List<ConsultaReferenciasContextualesAnaliticas> consultas,
            List<String> grupos) {
        // Holds no operand of its own. The criterion lives entirely in the subqueries and their
        // group labels, which are stored in the order given.
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.UNION_EXACTA,
                limpiar(titulo),
                limpiar(criterio),
                "",
                "",
                -1,
                null,
                null,
                null,
                consultas,
                grupos);
    }

    public static ConsultaReferenciasContextualesAnaliticas movilidadConjuntaExacta(
            String titulo,
            String criterio,
            String claveA,
            String claveB,
            LocalDateTime desde,
            LocalDateTime hasta) {
        // The second entity key goes straight into valorSecundario, unlike the packed layouts of
        // the other pair kinds.
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.MOVILIDAD_CONJUNTA_EXACTA,
                limpiar(titulo), limpiar(criterio), limpiar(claveA), limpiar(claveB),
                -1, null, desde, hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas coincidenciaTemporalExacta(
            String titulo,
            String criterio,
            String claveEntidad,
            String contextoA,
            String contextoB,
            long ventanaSegundos,
            LocalDateTime desde,
            LocalDateTime hasta) {
        // The window is raised to at least 60 seconds, so 30 becomes 60 and 600 stays 600. The
        // descriptor reads context A, context B, window.
        String descriptor = limpiar(contextoA) + "\u001F" + limpiar(contextoB) + "\u001F" + Math.max(60L, ventanaSegundos);
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.COINCIDENCIA_TEMPORAL_EXACTA,
                limpiar(titulo), limpiar(criterio), limpiar(claveEntidad), descriptor,
                -1, null, desde, hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas sucesionTemporalExacta(
            String titulo,
            String criterio,
            String clavePrecedente,
            String claveSiguiente,
            long idFuenteOtra,
            long ventanaSegundos,
            LocalDateTime desde,
            LocalDateTime hasta) {
        String descriptor = limpiar(claveSiguiente) + "\u001F" + Math.max(0L, idFuenteOtra) + "\u001F" + Math.max(60L, ventanaSegundos);
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.SUCESION_TEMPORAL_EXACTA,
                limpiar(titulo), limpiar(criterio), limpiar(clavePrecedente), descriptor,
                -1, null, desde, hasta);
    }

    public static ConsultaReferenciasContextualesAnaliticas alternanciaTemporalExacta(
            String titulo,
            String criterio,
            String claveA,
            String claveB,
            long idFuenteOtra,
            long ventanaSegundos,
            LocalDateTime desde,
            LocalDateTime hasta) {
        // Same three-field layout as the succession case, with the second entity's key in front.
        String descriptor = limpiar(claveB) + "\u001F" + Math.max(0L, idFuenteOtra) + "\u001F" + Math.max(60L, ventanaSegundos);
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.ALTERNANCIA_TEMPORAL_EXACTA,
                limpiar(titulo), limpiar(criterio), limpiar(claveA), descriptor,
                -1, null, desde, hasta);
    }



    public static ConsultaReferenciasContextualesAnaliticas vinculoTecnico(
            String claveEntidad,
            String tipoTecnico,
            String valorTecnico) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.VINCULO_TECNICO,
                "Vínculo técnico " + limpiar(tipoTecnico),
                "Todas las evidencias observadas de " + limpiar(claveEntidad) + " ↔ " + limpiar(tipoTecnico) + " " + limpiar(valorTecnico),
                limpiar(claveEntidad),
                limpiar(tipoTecnico) + "\u001F" + limpiar(valorTecnico),
                -1,
                null,
                null,
                null);
    }

    /**
     * Fixed title; only the entity key varies, so two such queries differ only in valor.
     */
    public static ConsultaReferenciasContextualesAnaliticas entidadTecnica(String claveEntidad) {
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.ENTIDAD_TECNICA,
                "Entidad técnica",
                "Todas las evidencias técnicas de " + limpiar(claveEntidad),
                limpiar(claveEntidad),
                "",
                -1,
                null,
                null,
                null);
    }


    public static ConsultaReferenciasContextualesAnaliticas timelineIntervaloExacto(
            String titulo,
            String criterio,
            String claveEntidad,
            OrigenRegistroAnalitico origen,
            Long idFuenteOtra,
            DimensionTimelineAnalitica dimension,
            String valorDimension,
            LocalDateTime desde,
            LocalDateTime hasta) {
        String descriptor = (origen == null ? OrigenRegistroAnalitico.LLAMADAS_SMS_GPRS.name() : origen.name())
                + "\u001F" + String.valueOf(idFuenteOtra == null ? "" : idFuenteOtra)
                + "\u001F" + (dimension == null ? "CONSOLIDADA" : dimension.name())
                + "\u001F" + limpiar(valorDimension);
        return new ConsultaReferenciasContextualesAnaliticas(
                Tipo.TIMELINE_INTERVALO_EXACTO,
                limpiar(titulo),
                limpiar(criterio),
                limpiar(claveEntidad),
                descriptor,
                -1,
                null,
                desde,
                hasta);
    }

    /**
     * Shared path for the single-value kinds. It passes empty valorSecundario, index -1, no
     * references and no dates.
     */
    private static ConsultaReferenciasContextualesAnaliticas nueva(Tipo tipo, String titulo, String criterio, String valor) {
        return new ConsultaReferenciasContextualesAnaliticas(tipo, titulo, criterio, valor, "", -1, null, null, null);
    }

    /**
     * A blank new title or criterion keeps the current one, so a caller can relabel only one of
     * them.
     */
    public ConsultaReferenciasContextualesAnaliticas conPresentacion(String nuevoTitulo, String nuevoCriterioVisible) {
        ConsultaReferenciasContextualesAnaliticas copia = new ConsultaReferenciasContextualesAnaliticas(
                tipo,
                limpiar(nuevoTitulo).isEmpty() ? titulo : limpiar(nuevoTitulo),
                limpiar(nuevoCriterioVisible).isEmpty() ? criterioVisible : limpiar(nuevoCriterioVisible),
                valor,
                valorSecundario,
                indiceRangoDuracion,
                referencias,
                desde,
                hasta,
                subconsultas,
                gruposSubconsultas);
        // The constructor does not take the id, so it is copied by hand; without this the copy
        // would fall back to a derived id.
        copia.idConjunto = idConjunto;
        return copia;
    }

    public ConsultaReferenciasContextualesAnaliticas conIdConjunto(String id) {
        ConsultaReferenciasContextualesAnaliticas copia = new ConsultaReferenciasContextualesAnaliticas(
                tipo, titulo, criterioVisible, valor, valorSecundario, indiceRangoDuracion,
                referencias, desde, hasta, subconsultas, gruposSubconsultas);
        // The id is trimmed. A blank id leaves getIdConjuntoVisible deriving one from the
        // criterion.
        copia.idConjunto = limpiar(id);
        return copia;
    }

    public Tipo getTipo() { return tipo; }
    public String getTitulo() { return titulo; }
    public String getCriterioVisible() { return criterioVisible; }
    public String getValor() { return valor; }
    public String getValorSecundario() { return valorSecundario; }
    public int getIndiceRangoDuracion() { return indiceRangoDuracion; }
    public List<ReferenciaRegistroAnalitico> getReferencias() { return referencias; }
    public LocalDateTime getDesde() { return desde; }
    public LocalDateTime getHasta() { return hasta; }
    public List<ConsultaReferenciasContextualesAnaliticas> getSubconsultas() { return subconsultas; }
    public List<String> getGruposSubconsultas() { return gruposSubconsultas; }
    public String getIdConjunto() { return idConjunto; }

    /**
     * Returns a prefix plus 10 hex digits, e.g. "UNION-" followed by the fingerprint. Title and
     * visible criterion are not hashed, so copies relabelled with conPresentacion keep the same
     * derived id.
     */
    public String getIdConjuntoVisible() {
        if (!limpiar(idConjunto).isEmpty()) return limpiar(idConjunto);
        return prefijoId(tipo) + "-" + huellaConjunto();
    }

    private String huellaConjunto() {
        // The canonical text joins kind, both values, index and both dates with '|'; a null date
        // contributes empty text.
        StringBuilder canon = new StringBuilder(256);
        canon.append(tipo).append('|')
             .append(valor).append('|')
             .append(valorSecundario).append('|')
             .append(indiceRangoDuracion).append('|')
             .append(desde == null ? "" : desde).append('|')
             .append(hasta == null ? "" : hasta);
        if (gruposSubconsultas != null) {
            for (String g : gruposSubconsultas) canon.append("|G:").append(limpiar(g));
        }
        if (subconsultas != null) {
            for (ConsultaReferenciasContextualesAnaliticas q : subconsultas) {
                // Subqueries contribute their own visible id, explicit or derived, so setting an
                // id on a subquery changes the union's fingerprint. Null entries are skipped.
                if (q != null) canon.append("|S:").append(q.getIdConjuntoVisible());
            }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(canon.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(10);
            // Each byte gives two upper-case hex digits, and the loop stops once 10 are collected,
            // i.e. after the first 5 bytes of the digest.
            for (int i = 0; i < digest.length && hex.length() < 10; i++) {
                hex.append(String.format("%02X", digest[i] & 0xFF));
            }
            return hex.toString();
        } catch (Exception ex) {
            // If the digest cannot be computed, the fallback is 8 hex digits of String.hashCode
            // over the same canonical text.
            return String.format("%08X", canon.toString().hashCode());
        }
    }

    /**
     * A null kind, and any kind not listed, gets the generic CONJUNTO prefix.
     */
    private static String prefijoId(Tipo tipo) {
        if (tipo == null) return "CONJUNTO";
        switch (tipo) {
            case PAR_DIRECTO: return "RELACION";
            case CONTACTO_ENTIDADES: return "CONTACTO";
            case MOVILIDAD_CONJUNTA_EXACTA: return "MOVILIDAD";
            case VIAJE_MOVILIDAD_EXACTO: return "VIAJE-REF";
            case TRANSICION_MOVILIDAD_EXACTA: return "TRANSICION";
            case COINCIDENCIA_ESPACIAL_EXACTA: return "COINCIDENCIA";
            case COINCIDENCIA_ENTIDADES_TEMPORAL_EXACTA: return "COINC-PARES";
            case COINCIDENCIA_TEMPORAL_EXACTA: return "COINC-TEMP";
            case SUCESION_TEMPORAL_EXACTA: return "SUCESION";
            case ALTERNANCIA_TEMPORAL_EXACTA: return "ALTERNANCIA";
            case UNION_EXACTA: return "UNION";
            case VINCULO_TECNICO: return "VINCULO-TEC";
            case ENTIDAD_TECNICA: return "ENTIDAD-TEC";
            default: return "CONJUNTO";
        }
    }

    private static String limpiar(String s) {
        return s == null ? "" : s.trim();
    }
}

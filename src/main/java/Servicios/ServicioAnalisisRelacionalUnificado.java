package Servicios;

import Modelo.Analisis.EntidadAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoEntidadObservadaUnificada;
import Modelo.Analisis.ResultadoNexoUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;
import Modelo.Analisis.TipoEventoAnalisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Motor central de relaciones para Llamadas/SMS/GPRS y Otras Fuentes.
 */
public final class ServicioAnalisisRelacionalUnificado {

    private static final int MAX_EVIDENCIAS_POR_ELEMENTO = 2;
    private static final int MAX_ENTIDADES_VISUALES = 10000;
    private static final int MAX_RELACIONES_VISUALES = 10000;
    private static final int MAX_CONTACTOS_VISUALES = 5000;
    private static final int MAX_NEXOS_VISUALES = 5000;

    private final NormalizadorNumeroAbonado normalizador;

    public ServicioAnalisisRelacionalUnificado() {
        this(new NormalizadorNumeroAbonado());
    }

    /** Usa el normalizador indicado, o uno por defecto si es null. */
    ServicioAnalisisRelacionalUnificado(NormalizadorNumeroAbonado normalizador) {
        this.normalizador = normalizador == null ? new NormalizadorNumeroAbonado() : normalizador;
    }

    public Acumulador nuevoAcumulador(Collection<EntidadAnalitica> seleccionadas) {
        return new Acumulador(seleccionadas, true, true);
    }

    public Acumulador nuevoAcumulador(Collection<EntidadAnalitica> seleccionadas,
            boolean calcularRelaciones, boolean calcularContactos) {
        return new Acumulador(seleccionadas, calcularRelaciones, calcularContactos);
    }

    /** Acumulador incremental para una pasada central sobre ambos universos. */
    public final class Acumulador {
        private final Map<String, List<EntidadAnalitica>> abonadosPorClave;
        private final LinkedHashMap<String, AcumuladorEntidad> entidades;
        private final LinkedHashMap<String, AcumuladorRelacion> relaciones;
        private final boolean calcularRelaciones;
        private final boolean calcularContactos;

        private Acumulador(Collection<EntidadAnalitica> seleccionadas,
                boolean calcularRelaciones, boolean calcularContactos) {
            this.abonadosPorClave = construirIndiceAbonados(seleccionadas);
            this.entidades = new LinkedHashMap<>();
            this.relaciones = new LinkedHashMap<>();
            this.calcularRelaciones = calcularRelaciones;
            this.calcularContactos = calcularContactos;
        }

        public void incorporar(RegistroAnaliticoUnificado registro) {
            if (registro == null) return;
            String numeroA = numeroPreferido(registro.getOrigenNormalizado(), registro.getNumeroA());
            String numeroB = numeroPreferido(registro.getDestinoNormalizado(), registro.getNumeroB());
            String claveA = normalizar(numeroA);
            String claveB = normalizar(numeroB);

            if (!claveA.isEmpty())
                registrarEntidad(claveA, numeroA, registro);
            if (!claveB.isEmpty() && !claveB.equals(claveA))
                registrarEntidad(claveB, numeroB, registro);

            if (claveA.isEmpty() || claveB.isEmpty() || claveA.equals(claveB))
                return;

            String primera = claveA.compareTo(claveB) <= 0 ? claveA : claveB;
            String segunda = claveA.compareTo(claveB) <= 0 ? claveB : claveA;
            String clavePar = primera + '\u0000' + segunda;
            AcumuladorRelacion relacion = relaciones.computeIfAbsent(clavePar,
                    ignorado -> new AcumuladorRelacion(primera, segunda));
            relacion.registrar(registro, claveA, claveB);
        }

        public ResultadoRelacionDirectaUnificada buscarRelacionExacta(String claveA, String claveB) {
            String a = claveA == null ? "" : claveA.trim();
            String b = claveB == null ? "" : claveB.trim();
            if (a.isEmpty() || b.isEmpty() || a.equals(b))
                return null;
            String primera = a.compareTo(b) <= 0 ? a : b;
            String segunda = a.compareTo(b) <= 0 ? b : a;
            AcumuladorRelacion relacion = relaciones.get(primera + '\u0000' + segunda);
            return relacion == null ? null : relacion.construir();
        }

        public ResultadoRelacionalUnificado construir() {
            ResultadoRelacionalUnificado salida = new ResultadoRelacionalUnificado();

            if (calcularRelaciones) {
                salida.setTotalEntidadesObservadas(entidades.size());
                salida.setTotalRelacionesDirectas(relaciones.size());

                List<AcumuladorEntidad> entidadesOrdenadas = new ArrayList<>(entidades.values());
                entidadesOrdenadas.sort(Comparator
                        .comparingLong(AcumuladorEntidad::getApariciones).reversed()
                        .thenComparing(AcumuladorEntidad::getEtiquetaBase, String.CASE_INSENSITIVE_ORDER));
                List<ResultadoEntidadObservadaUnificada> entidadesDto = new ArrayList<>();
                for (int i = 0; i < entidadesOrdenadas.size() && i < MAX_ENTIDADES_VISUALES; i++)
                    entidadesDto.add(entidadesOrdenadas.get(i).construir());
                salida.setEntidades(entidadesDto);

                List<AcumuladorRelacion> relacionesOrdenadas = new ArrayList<>(relaciones.values());
                relacionesOrdenadas.sort(Comparator
                        .comparingLong(AcumuladorRelacion::getRegistros).reversed()
                        .thenComparing(AcumuladorRelacion::getClaveA)
                        .thenComparing(AcumuladorRelacion::getClaveB));
                List<ResultadoRelacionDirectaUnificada> relacionesDto = new ArrayList<>();
                long relacionesAmbos = 0L;
                for (AcumuladorRelacion relacion : relacionesOrdenadas) {
                    if (relacion.cruzaUniversos())
                        relacionesAmbos++;
                    if (relacionesDto.size() < MAX_RELACIONES_VISUALES)
                        relacionesDto.add(relacion.construir());
                }
                salida.setRelacionesDirectas(relacionesDto);

                LinkedHashMap<String, ContextoDireccionalRelacionesUnificadas.Conteo> direcciones =
                        new LinkedHashMap<>();
                for (AcumuladorRelacion relacion : relacionesOrdenadas) {
                    direcciones.put(
                            ContextoDireccionalRelacionesUnificadas.clavePar(relacion.getClaveA(), relacion.getClaveB()),
                            new ContextoDireccionalRelacionesUnificadas.Conteo(
                                    relacion.getEventosAHaciaB(),
                                    relacion.getEventosBHaciaA()));
                }
                ContextoDireccionalRelacionesUnificadas.registrar(salida, direcciones);
                salida.setRelacionesPresentesEnAmbosUniversos(relacionesAmbos);

                List<ResultadoNexoUnificado> nexos = construirNexos();
                long puentes = nexos.stream()
                        .filter(ResultadoNexoUnificado::isPuenteEntreAbonadosSeleccionados).count();
                salida.setPuentesEntreAbonadosSeleccionados(puentes);
                salida.setNexos(recortar(nexos, MAX_NEXOS_VISUALES));

                if (entidades.size() > MAX_ENTIDADES_VISUALES || relaciones.size() > MAX_RELACIONES_VISUALES
                        || nexos.size() > MAX_NEXOS_VISUALES)
                    salida.setResultadosVisualesTruncados(true);
            }

            if (calcularContactos) {
                Map<String, AcumuladorContacto> contactos = construirContactos();
                List<ResultadoContactoUnificado> comunes = new ArrayList<>();
                List<ResultadoContactoUnificado> exclusivos = new ArrayList<>();
                for (AcumuladorContacto contacto : contactos.values()) {
                    ResultadoContactoUnificado dto = contacto.construir();
                    if (dto.getCantidadAbonados() >= 2) {
                        dto.setClasificacion(ResultadoContactoUnificado.Clasificacion.COMUN);
                        comunes.add(dto);
                    } else if (dto.getCantidadAbonados() == 1) {
                        dto.setClasificacion(ResultadoContactoUnificado.Clasificacion.EXCLUSIVO);
                        exclusivos.add(dto);
                    }
                }
                Comparator<ResultadoContactoUnificado> ordenContactos = Comparator
                        .comparingInt(ResultadoContactoUnificado::getCantidadAbonados).reversed()
                        .thenComparing(Comparator.comparingLong(ResultadoContactoUnificado::getRegistros)
                                .reversed())
                        .thenComparing(ResultadoContactoUnificado::getContactoVisible,
                                String.CASE_INSENSITIVE_ORDER);
                comunes.sort(ordenContactos);
                exclusivos.sort(Comparator
                        .comparingLong(ResultadoContactoUnificado::getRegistros).reversed()
                        .thenComparing(ResultadoContactoUnificado::getContactoVisible,
                                String.CASE_INSENSITIVE_ORDER));
                salida.setContactosComunes(recortar(comunes, MAX_CONTACTOS_VISUALES));
                salida.setContactosExclusivos(recortar(exclusivos, MAX_CONTACTOS_VISUALES));
                if (comunes.size() > MAX_CONTACTOS_VISUALES || exclusivos.size() > MAX_CONTACTOS_VISUALES)
                    salida.setResultadosVisualesTruncados(true);
            }

            return salida;
        }

        private void registrarEntidad(String clave, String numero, RegistroAnaliticoUnificado registro) {
            AcumuladorEntidad entidad = entidades.computeIfAbsent(clave,
                    ignorado -> new AcumuladorEntidad(clave, numero));
            entidad.registrar(registro, numero);
        }

        private Map<String, AcumuladorContacto> construirContactos() {
            LinkedHashMap<String, AcumuladorContacto> contactos = new LinkedHashMap<>();
            if (abonadosPorClave.isEmpty()) return contactos;

            for (AcumuladorRelacion relacion : relaciones.values()) {
                List<EntidadAnalitica> seleccionA = abonadosPorClave.get(relacion.claveA);
                List<EntidadAnalitica> seleccionB = abonadosPorClave.get(relacion.claveB);
                boolean aSeleccionado = seleccionA != null && !seleccionA.isEmpty();
                boolean bSeleccionado = seleccionB != null && !seleccionB.isEmpty();

                if (aSeleccionado && !bSeleccionado)
                    registrarContacto(contactos, relacion.claveB, seleccionA, relacion);
                if (bSeleccionado && !aSeleccionado)
                    registrarContacto(contactos, relacion.claveA, seleccionB, relacion);
            }
            return contactos;
        }

        private void registrarContacto(Map<String, AcumuladorContacto> contactos,
                String claveContacto,
                List<EntidadAnalitica> propietarios,
                AcumuladorRelacion relacion) {
            AcumuladorContacto contacto = contactos.computeIfAbsent(claveContacto,
                    ignorado -> new AcumuladorContacto(claveContacto));
            for (EntidadAnalitica propietario : propietarios)
                if (propietario != null && propietario.getIdAbonado() > 0L)
                    contacto.registrar(propietario, relacion);
        }

        private List<ResultadoNexoUnificado> construirNexos() {
            LinkedHashMap<String, AcumuladorNexo> porEntidad = new LinkedHashMap<>();
            for (AcumuladorRelacion relacion : relaciones.values()) {
                AcumuladorNexo a = porEntidad.computeIfAbsent(relacion.claveA,
                        ignorado -> new AcumuladorNexo(relacion.claveA));
                AcumuladorNexo b = porEntidad.computeIfAbsent(relacion.claveB,
                        ignorado -> new AcumuladorNexo(relacion.claveB));
                a.registrarRelacion(relacion, relacion.claveB);
                b.registrarRelacion(relacion, relacion.claveA);
            }
            List<ResultadoNexoUnificado> salida = new ArrayList<>();
            for (AcumuladorNexo acumulador : porEntidad.values()) {
                if (acumulador.grado < 2) continue;
                salida.add(acumulador.construir());
            }
            salida.sort(Comparator
                    .comparing(ResultadoNexoUnificado::isPuenteEntreAbonadosSeleccionados).reversed()
                    .thenComparing(Comparator
                            .comparingInt(ResultadoNexoUnificado::getAbonadosSeleccionadosConectados)
                            .reversed())
                    .thenComparing(Comparator
                            .comparingInt(ResultadoNexoUnificado::getConexionesDistintas)
                            .reversed())
                    .thenComparing(Comparator
                            .comparingLong(ResultadoNexoUnificado::getRegistrosRelacionados)
                            .reversed())
                    .thenComparing(ResultadoNexoUnificado::getEntidadVisible,
                            String.CASE_INSENSITIVE_ORDER));
            return salida;
        }

        private String etiqueta(String clave) {
            List<EntidadAnalitica> conocidas = abonadosPorClave.get(clave);
            if (conocidas != null && !conocidas.isEmpty()) {
                LinkedHashSet<String> etiquetas = new LinkedHashSet<>();
                for (EntidadAnalitica e : conocidas)
                    if (e != null) etiquetas.add(e.getEtiquetaVisible());
                if (!etiquetas.isEmpty())
                    return String.join(" / ", etiquetas);
            }
            AcumuladorEntidad entidad = entidades.get(clave);
            return entidad == null ? clave : entidad.getEtiquetaBase();
        }

        private ReferenciaRegistroAnalitico crearReferenciaMuestra(OrigenRegistroAnalitico origen,
                long idEvento, long idFuente, long idRegistro, long orden, LocalDateTime momento) {
            if (origen == null) return null;
            ReferenciaRegistroAnalitico ref = new ReferenciaRegistroAnalitico();
            ref.setOrigenDatos(origen);
            ref.setIdEvento(idEvento > 0 ? idEvento : null);
            ref.setIdFuenteOtra(idFuente > 0 ? idFuente : null);
            ref.setIdRegistroOtraFuente(idRegistro > 0 ? idRegistro : null);
            ref.setOrden(orden);
            ref.setMomento(momento);
            if (origen == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                ref.setClaveTrazabilidad("OTRAS_FUENTES:" + idFuente + ':' + idRegistro);
                ref.setDescripcionFuente(idFuente > 0
                        ? "OTRAS FUENTES #" + idFuente : "OTRAS FUENTES");
            } else {
                ref.setClaveTrazabilidad("LLAMADAS_SMS_GPRS:" + idEvento);
                ref.setDescripcionFuente("LLAMADAS, SMS Y GPRS");
            }
            return ref;
        }

        private final class AcumuladorEntidad {
            private final String clave;
            private long apariciones;
            private long general;
            private long otras;
            private LocalDateTime primera;
            private LocalDateTime ultima;
            private long primeraFuente;
            private LinkedHashSet<Long> fuentesAdicionales;
            private OrigenRegistroAnalitico muestraOrigen;
            private long muestraIdEvento;
            private long muestraIdFuente;
            private long muestraIdRegistro;
            private long muestraOrden;
            private LocalDateTime muestraMomento;

            private AcumuladorEntidad(String clave, String numeroVisible) {
                this.clave = clave;
            }

            private void registrar(RegistroAnaliticoUnificado registro, String numero) {
                apariciones++;
                if (registro.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                    otras++;
                    if (registro.getIdFuenteOtra() != null)
                        registrarFuente(registro.getIdFuenteOtra());
                } else {
                    general++;
                }
                LocalDateTime momento = registro.getMomentoTemporal();
                if (momento != null) {
                    if (primera == null || momento.isBefore(primera)) primera = momento;
                    if (ultima == null || momento.isAfter(ultima)) ultima = momento;
                }
                if (muestraOrigen == null)
                    capturarMuestra(registro);
            }

            private void registrarFuente(long idFuente) {
                if (idFuente <= 0) return;
                if (primeraFuente <= 0) primeraFuente = idFuente;
                else if (primeraFuente != idFuente) {
                    if (fuentesAdicionales == null) fuentesAdicionales = new LinkedHashSet<>();
                    fuentesAdicionales.add(idFuente);
                }
            }

            private void capturarMuestra(RegistroAnaliticoUnificado registro) {
                muestraOrigen = registro.getOrigenDatos();
                muestraIdEvento = valorLong(registro.getIdEvento());
                muestraIdFuente = valorLong(registro.getIdFuenteOtra());
                muestraIdRegistro = valorLong(registro.getIdRegistroOtraFuente());
                muestraOrden = registro.getOrden();
                muestraMomento = registro.getMomentoTemporal();
            }

            private long getApariciones() { return apariciones; }
            private String getEtiquetaBase() { return mostrarClave(clave); }

            private ResultadoEntidadObservadaUnificada construir() {
                ResultadoEntidadObservadaUnificada dto = new ResultadoEntidadObservadaUnificada();
                dto.setClaveNormalizada(clave);
                dto.setNumeroVisible(mostrarClave(clave));
                dto.setEtiquetaVisible(etiqueta(clave));
                List<EntidadAnalitica> conocidas = abonadosPorClave.get(clave);
                if (conocidas != null)
                    for (EntidadAnalitica e : conocidas)
                        if (e != null) dto.agregarIdAbonadoSeleccionado(e.getIdAbonado());
                if (primeraFuente > 0) dto.agregarIdFuenteOtra(primeraFuente);
                if (fuentesAdicionales != null)
                    for (Long fuente : fuentesAdicionales) dto.agregarIdFuenteOtra(fuente);
                dto.setApariciones(apariciones);
                dto.setRegistrosLlamadasSmsGprs(general);
                dto.setRegistrosOtrasFuentes(otras);
                dto.setPrimera(primera);
                dto.setUltima(ultima);
                ReferenciaRegistroAnalitico ref = crearReferenciaMuestra(muestraOrigen,
                        muestraIdEvento, muestraIdFuente, muestraIdRegistro, muestraOrden, muestraMomento);
                dto.agregarEvidenciaMuestra(ref, MAX_EVIDENCIAS_POR_ELEMENTO);
                return dto;
            }
        }

        private final class AcumuladorRelacion {
            private final String claveA;
            private final String claveB;
            private long registros;
            private long general;
            private long otras;
            private long llamadas;
            private long sms;
            private long gprs;
            private long otros;
            private long eventosAHaciaB;
            private long eventosBHaciaA;
            private LocalDateTime primera;
            private LocalDateTime ultima;
            private long primeraFuente;
            private LinkedHashSet<Long> fuentesAdicionales;
            private OrigenRegistroAnalitico muestraOrigen;
            private long muestraIdEvento;
            private long muestraIdFuente;
            private long muestraIdRegistro;
            private long muestraOrden;
            private LocalDateTime muestraMomento;
            private OrigenRegistroAnalitico muestraOrigen2;
            private long muestraIdEvento2;
            private long muestraIdFuente2;
            private long muestraIdRegistro2;
            private long muestraOrden2;
            private LocalDateTime muestraMomento2;

            private AcumuladorRelacion(String claveA, String claveB) {
                this.claveA = claveA;
                this.claveB = claveB;
            }

            private void registrar(RegistroAnaliticoUnificado registro, String origenNormalizado,
                    String destinoNormalizado) {
                registros++;
                if (registro.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) {
                    otras++;
                    if (registro.getIdFuenteOtra() != null)
                        registrarFuente(registro.getIdFuenteOtra());
                } else {
                    general++;
                }
                TipoEventoAnalisis tipo = registro.getTipoAnalitico();
                if (tipo == TipoEventoAnalisis.LLAMADA) llamadas++;
                else if (tipo == TipoEventoAnalisis.SMS) sms++;
                else if (tipo == TipoEventoAnalisis.GPRS) gprs++;
                else otros++;

                if (tipo == TipoEventoAnalisis.LLAMADA || tipo == TipoEventoAnalisis.SMS) {
                    String origen = origenNormalizado == null ? "" : origenNormalizado.trim();
                    String destino = destinoNormalizado == null ? "" : destinoNormalizado.trim();
                    if (claveA.equals(origen) && claveB.equals(destino)) eventosAHaciaB++;
                    else if (claveB.equals(origen) && claveA.equals(destino)) eventosBHaciaA++;
                }
                LocalDateTime momento = registro.getMomentoTemporal();
                if (momento != null) {
                    if (primera == null || momento.isBefore(primera)) primera = momento;
                    if (ultima == null || momento.isAfter(ultima)) ultima = momento;
                }
                if (muestraOrigen == null)
                    capturarMuestra(registro, false);
                else if (muestraOrigen2 == null && registro.getOrigenDatos() != muestraOrigen)
                    capturarMuestra(registro, true);
            }

            private void registrarFuente(long idFuente) {
                if (idFuente <= 0) return;
                if (primeraFuente <= 0) primeraFuente = idFuente;
                else if (primeraFuente != idFuente) {
                    if (fuentesAdicionales == null) fuentesAdicionales = new LinkedHashSet<>();
                    fuentesAdicionales.add(idFuente);
                }
            }

            private void capturarMuestra(RegistroAnaliticoUnificado registro, boolean segunda) {
                if (!segunda) {
                    muestraOrigen = registro.getOrigenDatos();
                    muestraIdEvento = valorLong(registro.getIdEvento());
                    muestraIdFuente = valorLong(registro.getIdFuenteOtra());
                    muestraIdRegistro = valorLong(registro.getIdRegistroOtraFuente());
                    muestraOrden = registro.getOrden();
                    muestraMomento = registro.getMomentoTemporal();
                } else {
                    muestraOrigen2 = registro.getOrigenDatos();
                    muestraIdEvento2 = valorLong(registro.getIdEvento());
                    muestraIdFuente2 = valorLong(registro.getIdFuenteOtra());
                    muestraIdRegistro2 = valorLong(registro.getIdRegistroOtraFuente());
                    muestraOrden2 = registro.getOrden();
                    muestraMomento2 = registro.getMomentoTemporal();
                }
            }

            private ReferenciaRegistroAnalitico crearReferenciaMuestra() {
                return Acumulador.this.crearReferenciaMuestra(muestraOrigen, muestraIdEvento, muestraIdFuente,
                        muestraIdRegistro, muestraOrden, muestraMomento);
            }

            private ReferenciaRegistroAnalitico crearReferenciaMuestra2() {
                return Acumulador.this.crearReferenciaMuestra(muestraOrigen2, muestraIdEvento2, muestraIdFuente2,
                        muestraIdRegistro2, muestraOrden2, muestraMomento2);
            }

            private long getRegistros() { return registros; }
            private String getClaveA() { return claveA; }
            private String getClaveB() { return claveB; }
            private long getEventosAHaciaB() { return eventosAHaciaB; }
            private long getEventosBHaciaA() { return eventosBHaciaA; }
            private boolean cruzaUniversos() { return general > 0 && otras > 0; }

            private ResultadoRelacionDirectaUnificada construir() {
                ResultadoRelacionDirectaUnificada dto = new ResultadoRelacionDirectaUnificada();
                dto.setClaveA(claveA);
                dto.setClaveB(claveB);
                dto.setEntidadA(etiqueta(claveA));
                dto.setEntidadB(etiqueta(claveB));
                dto.setRegistros(registros);
                dto.setRegistrosLlamadasSmsGprs(general);
                dto.setRegistrosOtrasFuentes(otras);
                dto.setLlamadas(llamadas);
                dto.setSms(sms);
                dto.setGprs(gprs);
                dto.setOtros(otros);
                dto.setPrimera(primera);
                dto.setUltima(ultima);
                if (primeraFuente > 0) dto.agregarIdFuenteOtra(primeraFuente);
                if (fuentesAdicionales != null)
                    for (Long fuente : fuentesAdicionales) dto.agregarIdFuenteOtra(fuente);
                dto.agregarEvidenciaMuestra(crearReferenciaMuestra(),
                        MAX_EVIDENCIAS_POR_ELEMENTO);
                dto.agregarEvidenciaMuestra(crearReferenciaMuestra2(),
                        MAX_EVIDENCIAS_POR_ELEMENTO);
                return dto;
            }
        }

        private final class AcumuladorContacto {
            private final String claveContacto;
            private final LinkedHashMap<Long, EntidadAnalitica> propietarios = new LinkedHashMap<>();
            private final LinkedHashSet<String> relacionesContadas = new LinkedHashSet<>();
            private long registros;
            private long general;
            private long otras;
            private long llamadas;
            private long sms;
            private LocalDateTime primera;
            private LocalDateTime ultima;
            private AcumuladorRelacion relacionMuestra;

            private AcumuladorContacto(String claveContacto) {
                this.claveContacto = claveContacto;
            }

            private void registrar(EntidadAnalitica propietario, AcumuladorRelacion relacion) {
                propietarios.putIfAbsent(propietario.getIdAbonado(), propietario);
                String claveRelacion = relacion.claveA + '\u0000' + relacion.claveB;
                if (!relacionesContadas.add(claveRelacion))
                    return;
                registros += relacion.registros;
                general += relacion.general;
                otras += relacion.otras;
                llamadas += relacion.llamadas;
                sms += relacion.sms;
                if (relacion.primera != null && (primera == null || relacion.primera.isBefore(primera)))
                    primera = relacion.primera;
                if (relacion.ultima != null && (ultima == null || relacion.ultima.isAfter(ultima)))
                    ultima = relacion.ultima;
                if (relacionMuestra == null)
                    relacionMuestra = relacion;
            }

            private ResultadoContactoUnificado construir() {
                ResultadoContactoUnificado dto = new ResultadoContactoUnificado();
                dto.setClaveContacto(claveContacto);
                dto.setContactoVisible(etiqueta(claveContacto));
                for (EntidadAnalitica propietario : propietarios.values()) {
                    dto.agregarIdAbonado(propietario.getIdAbonado());
                    dto.agregarAbonadoVisible(propietario.getEtiquetaVisible());
                }
                dto.setRegistros(registros);
                dto.setRegistrosLlamadasSmsGprs(general);
                dto.setRegistrosOtrasFuentes(otras);
                dto.setLlamadas(llamadas);
                dto.setSms(sms);
                dto.setPrimera(primera);
                dto.setUltima(ultima);
                if (relacionMuestra != null) {
                    dto.agregarEvidenciaMuestra(relacionMuestra.crearReferenciaMuestra(),
                            MAX_EVIDENCIAS_POR_ELEMENTO);
                    dto.agregarEvidenciaMuestra(relacionMuestra.crearReferenciaMuestra2(),
                            MAX_EVIDENCIAS_POR_ELEMENTO);
                }
                return dto;
            }
        }

        private final class AcumuladorNexo {
            private final String clave;
            private int grado;
            private long registros;
            private long general;
            private long otras;
            private final LinkedHashSet<Long> abonadosVecinos = new LinkedHashSet<>();

            private AcumuladorNexo(String clave) {
                this.clave = clave;
            }

            private void registrarRelacion(AcumuladorRelacion relacion, String vecino) {
                grado++;
                registros += relacion.registros;
                general += relacion.general;
                otras += relacion.otras;
                List<EntidadAnalitica> seleccionados = abonadosPorClave.get(vecino);
                if (seleccionados != null)
                    for (EntidadAnalitica e : seleccionados)
                        if (e != null && e.getIdAbonado() > 0L)
                            abonadosVecinos.add(e.getIdAbonado());
            }

            private ResultadoNexoUnificado construir() {
                ResultadoNexoUnificado dto = new ResultadoNexoUnificado();
                dto.setClaveEntidad(clave);
                dto.setEntidadVisible(etiqueta(clave));
                dto.setConexionesDistintas(grado);
                dto.setRegistrosRelacionados(registros);
                dto.setRegistrosLlamadasSmsGprs(general);
                dto.setRegistrosOtrasFuentes(otras);
                dto.setAbonadosSeleccionadosConectados(abonadosVecinos.size());
                dto.setPuenteEntreAbonadosSeleccionados(abonadosVecinos.size() >= 2);
                return dto;
            }
        }
    }

    private Map<String, List<EntidadAnalitica>> construirIndiceAbonados(Collection<EntidadAnalitica> entidades) {
        Map<String, List<EntidadAnalitica>> indice = new HashMap<>();
        if (entidades == null) return indice;
        for (EntidadAnalitica entidad : entidades) {
            if (entidad == null || entidad.getIdAbonado() <= 0L) continue;
            LinkedHashSet<String> claves = new LinkedHashSet<>();
            for (String persistida : entidad.getClavesNumericas()) {
                String clave = normalizarClavePersistida(persistida);
                if (!clave.isEmpty()) claves.add(clave);
            }
            String principal = normalizar(entidad.getNumeroPrincipal());
            if (!principal.isEmpty()) claves.add(principal);
            for (String clave : claves)
                indice.computeIfAbsent(clave, ignorado -> new ArrayList<>()).add(entidad);
        }
        return indice;
    }

    private String numeroPreferido(String normalizado, String original) {
        String valor = limpiar(normalizado);
        return valor.isEmpty() ? limpiar(original) : valor;
    }

    private String normalizar(String valor) {
        return normalizarClavePersistida(normalizador.normalizar(valor));
    }

    private String normalizarClavePersistida(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    private static long valorLong(Long valor) {
        return valor == null ? 0L : Math.max(0L, valor);
    }

    private static String mostrarClave(String clave) {
        String valor = limpiar(clave);
        int dosPuntos = valor.indexOf(':');
        return dosPuntos >= 0 && dosPuntos + 1 < valor.length()
                ? valor.substring(dosPuntos + 1)
                : valor;
    }

    private static <T> List<T> recortar(List<T> origen, int maximo) {
        if (origen == null || origen.isEmpty())
            return new ArrayList<>();
        int hasta = Math.min(origen.size(), Math.max(0, maximo));
        return new ArrayList<>(origen.subList(0, hasta));
    }

    private static String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}

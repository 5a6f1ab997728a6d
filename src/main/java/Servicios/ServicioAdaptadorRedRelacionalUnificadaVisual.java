package Servicios;

import Modelo.Analisis.NodoRedAnaliticaUnificada;
import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoContactoUnificado;
import Modelo.Analisis.ResultadoEntidadObservadaUnificada;
import Modelo.Analisis.ResultadoNexoMultirrelacionalUnificado;
import Modelo.Analisis.ResultadoRedMultirrelacionalUnificada;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoRelacionalUnificado;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Adaptador entre el resultado analítico ya consolidado y la capa visual de grafos.
 *
 * La red visual es una proyección del resultado analítico unificado, no una red independiente ni un
 * recálculo paralelo de la evidencia. Los indicadores direccionales se obtienen mediante
 * {@link ContextoDireccionalRelacionesUnificadas}.
 */
public final class ServicioAdaptadorRedRelacionalUnificadaVisual {

    public RedRelacionalIntegradaVisual construir(ResultadoAnalisisUnificado resultado) {
        RedRelacionalIntegradaVisual salida = new RedRelacionalIntegradaVisual();
        if (resultado == null) {
            return salida;
        }

        ResultadoRelacionalUnificado relacional = resultado.getRelacional();
        ResultadoRedMultirrelacionalUnificada multirred = resultado.getRedMultirrelacional();
        if (relacional == null) {
            return salida;
        }

        LinkedHashMap<String, NodoBuilder> nodos = new LinkedHashMap<>();
        LinkedHashMap<String, AristaBuilder> aristas = new LinkedHashMap<>();
        LinkedHashMap<String, List<AnclaSeleccionada>> seleccionadasPorClave = new LinkedHashMap<>();
        LinkedHashMap<String, String> etiquetasPorClave = new LinkedHashMap<>();
        LinkedHashSet<String> contactosComunes = new LinkedHashSet<>();
        LinkedHashSet<String> contactosExclusivos = new LinkedHashSet<>();
        LinkedHashSet<String> abonadosConocidos = new LinkedHashSet<>();

        cargarClasificaciones(relacional, multirred, contactosComunes, contactosExclusivos, abonadosConocidos, etiquetasPorClave);
        cargarAbonadosAnalizados(relacional, nodos, seleccionadasPorClave, etiquetasPorClave);

        for (ResultadoRelacionDirectaUnificada relacion : relacional.getRelacionesDirectas()) {
            if (relacion == null) {
                continue;
            }
            incorporarRelacionDirecta(relacional, relacion, nodos, aristas, seleccionadasPorClave,
                    contactosComunes, contactosExclusivos, abonadosConocidos, etiquetasPorClave);
        }

        if (multirred != null) {
            for (ResultadoNexoMultirrelacionalUnificado nexo : multirred.getNexos()) {
                if (nexo == null || nexo.getDirectas() > 0L) {
                    continue;
                }
                incorporarNexo(nexo, nodos, aristas, seleccionadasPorClave,
                        contactosComunes, contactosExclusivos, abonadosConocidos, etiquetasPorClave);
            }
        }

        if (multirred != null) {
            for (NodoRedAnaliticaUnificada n : multirred.getNodos()) {
                if (n == null) {
                    continue;
                }
                String raw = canon(n.getClave());
                String visual = claveVisualNoSeleccionada(raw);
                NodoBuilder existente = nodos.get(visual);
                if (existente != null) {
                    existente.eventos = Math.max(existente.eventos, n.getRegistros());
                }
            }
        }

        LinkedHashMap<String, LinkedHashSet<String>> vecinos = new LinkedHashMap<>();
        for (AristaBuilder a : aristas.values()) {
            if (a == null || a.claveA.equals(a.claveB)) {
                continue;
            }
            vecinos.computeIfAbsent(a.claveA, k -> new LinkedHashSet<>()).add(a.claveB);
            vecinos.computeIfAbsent(a.claveB, k -> new LinkedHashSet<>()).add(a.claveA);
        }
        for (NodoBuilder n : nodos.values()) {
            n.grado = vecinos.getOrDefault(n.clave, new LinkedHashSet<>()).size();
            salida.agregarNodo(n.construir());
        }
        for (AristaBuilder a : aristas.values()) {
            salida.agregarArista(a.construir());
        }
        return salida;
    }

    private void cargarClasificaciones(ResultadoRelacionalUnificado relacional,
                                       ResultadoRedMultirrelacionalUnificada multirred,
                                       Set<String> comunes,
                                       Set<String> exclusivos,
                                       Set<String> conocidos,
                                       Map<String, String> etiquetas) {
        for (ResultadoContactoUnificado c : relacional.getContactosComunes()) {
            if (c == null) continue;
            String k = canon(c.getClaveContacto());
            if (!k.isEmpty()) comunes.add(k);
            if (!k.isEmpty() && !limpiar(c.getContactoVisible()).isEmpty()) {
                etiquetas.putIfAbsent(k, c.getContactoVisible().trim());
            }
        }
        for (ResultadoContactoUnificado c : relacional.getContactosExclusivos()) {
            if (c == null) continue;
            String k = canon(c.getClaveContacto());
            if (!k.isEmpty()) exclusivos.add(k);
            if (!k.isEmpty() && !limpiar(c.getContactoVisible()).isEmpty()) {
                etiquetas.putIfAbsent(k, c.getContactoVisible().trim());
            }
        }
        for (ResultadoEntidadObservadaUnificada e : relacional.getEntidades()) {
            if (e == null) continue;
            String k = canon(e.getClaveNormalizada());
            if (!k.isEmpty()) {
                etiquetas.putIfAbsent(k, etiquetaEntidad(e));
            }
        }
        if (multirred != null) {
            for (NodoRedAnaliticaUnificada n : multirred.getNodos()) {
                if (n == null) continue;
                String k = canon(n.getClave());
                if (k.isEmpty()) continue;
                if (!limpiar(n.getEtiqueta()).isEmpty()) {
                    etiquetas.putIfAbsent(k, n.getEtiqueta().trim());
                }
                if (n.isAbonadoConocido()) {
                    conocidos.add(k);
                }
            }
        }
    }

    private void cargarAbonadosAnalizados(ResultadoRelacionalUnificado relacional,
                                          Map<String, NodoBuilder> nodos,
                                          Map<String, List<AnclaSeleccionada>> porClave,
                                          Map<String, String> etiquetas) {
        for (ResultadoEntidadObservadaUnificada e : relacional.getEntidades()) {
            if (e == null || !e.esAbonadoSeleccionado()) continue;
            String raw = canon(e.getClaveNormalizada());
            if (raw.isEmpty()) continue;
            String etiqueta = etiquetaEntidad(e);
            etiquetas.putIfAbsent(raw, etiqueta);
            for (Long id : e.getIdsAbonadosSeleccionados()) {
                if (id == null || id <= 0L) continue;
                String claveVisual = "A:" + id;
                NodoBuilder n = nodos.computeIfAbsent(claveVisual, k ->
                        new NodoBuilder(k, etiqueta, RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO));
                if (n.etiqueta.isEmpty()) n.etiqueta = etiqueta;
                n.eventos += Math.max(0L, e.getApariciones());
                List<AnclaSeleccionada> anclas = porClave.computeIfAbsent(raw, k -> new ArrayList<>());
                boolean existe = false;
                for (AnclaSeleccionada a : anclas) {
                    if (a.id == id.longValue()) { existe = true; break; }
                }
                if (!existe) {
                    anclas.add(new AnclaSeleccionada(id.longValue(), claveVisual, raw));
                }
            }
        }
    }

    private void incorporarRelacionDirecta(ResultadoRelacionalUnificado relacional,
                                           ResultadoRelacionDirectaUnificada relacion,
                                           Map<String, NodoBuilder> nodos,
                                           Map<String, AristaBuilder> aristas,
                                           Map<String, List<AnclaSeleccionada>> seleccionadas,
                                           Set<String> comunes,
                                           Set<String> exclusivos,
                                           Set<String> conocidos,
                                           Map<String, String> etiquetas) {
        String rawA = canon(relacion.getClaveA());
        String rawB = canon(relacion.getClaveB());
        if (rawA.isEmpty() || rawB.isEmpty() || rawA.equals(rawB)) return;

        etiquetas.putIfAbsent(rawA, visible(relacion.getEntidadA(), rawA));
        etiquetas.putIfAbsent(rawB, visible(relacion.getEntidadB(), rawB));
        List<AnclaSeleccionada> aSeleccionadas = seleccionadas.get(rawA);
        List<AnclaSeleccionada> bSeleccionadas = seleccionadas.get(rawB);
        boolean aSel = aSeleccionadas != null && !aSeleccionadas.isEmpty();
        boolean bSel = bSeleccionadas != null && !bSeleccionadas.isEmpty();

        if (aSel && bSel) {
            for (AnclaSeleccionada a : aSeleccionadas) {
                for (AnclaSeleccionada b : bSeleccionadas) {
                    if (a.id == b.id) continue;
                    agregarDirecta(relacional, relacion, rawA, rawB, a.claveVisual, b.claveVisual,
                            RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA, "Comunicación directa", aristas);
                }
            }
            return;
        }

        if (!aSel && !bSel) {
            String va = asegurarNodoNoSeleccionado(rawA, nodos, comunes, exclusivos, conocidos, etiquetas);
            String vb = asegurarNodoNoSeleccionado(rawB, nodos, comunes, exclusivos, conocidos, etiquetas);
            NodoBuilder na = nodos.get(va);
            NodoBuilder nb = nodos.get(vb);
            if (na != null) na.eventos += Math.max(0L, relacion.getRegistros());
            if (nb != null) nb.eventos += Math.max(0L, relacion.getRegistros());
            agregarDirecta(relacional, relacion, rawA, rawB, va, vb,
                    RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA, "Comunicación directa", aristas);
            return;
        }

        String rawPropietario = aSel ? rawA : rawB;
        String rawContacto = aSel ? rawB : rawA;
        List<AnclaSeleccionada> propietarios = aSel ? aSeleccionadas : bSeleccionadas;
        String claveContacto = asegurarNodoNoSeleccionado(rawContacto, nodos, comunes, exclusivos, conocidos, etiquetas);
        NodoBuilder nc = nodos.get(claveContacto);
        if (nc != null) nc.eventos += Math.max(0L, relacion.getRegistros());
        String detalle = conocidos.contains(rawContacto) ? "Abonado conocido"
                : comunes.contains(rawContacto) ? "Contacto común" : "Contacto exclusivo";
        for (AnclaSeleccionada propietario : propietarios) {
            agregarDirecta(relacional, relacion, rawPropietario, rawContacto, propietario.claveVisual, claveContacto,
                    RedRelacionalIntegradaVisual.TipoArista.CONTACTO, detalle, aristas);
        }
    }

    private void agregarDirecta(ResultadoRelacionalUnificado relacional,
                                ResultadoRelacionDirectaUnificada relacion,
                                String rawA,
                                String rawB,
                                String visualA,
                                String visualB,
                                RedRelacionalIntegradaVisual.TipoArista tipo,
                                String detalle,
                                Map<String, AristaBuilder> aristas) {
        ContextoDireccionalRelacionesUnificadas.Conteo c =
                ContextoDireccionalRelacionesUnificadas.obtener(relacional, rawA, rawB);
        AristaBuilder a = arista(aristas, visualA, visualB, tipo);
        a.eventos += Math.max(0L, relacion.getRegistros());
        a.salientes += c.getHaciaSegundo();
        a.entrantes += c.getDesdeSegundo();
        a.detalle = combinarDetalle(a.detalle, detalle);
    }

    private void incorporarNexo(ResultadoNexoMultirrelacionalUnificado nexo,
                                Map<String, NodoBuilder> nodos,
                                Map<String, AristaBuilder> aristas,
                                Map<String, List<AnclaSeleccionada>> seleccionadas,
                                Set<String> comunes,
                                Set<String> exclusivos,
                                Set<String> conocidos,
                                Map<String, String> etiquetas) {
        String rawA = canon(nexo.getClaveA());
        String rawB = canon(nexo.getClaveB());
        if (rawA.isEmpty() || rawB.isEmpty() || rawA.equals(rawB)) return;
        etiquetas.putIfAbsent(rawA, visible(nexo.getEntidadA(), rawA));
        etiquetas.putIfAbsent(rawB, visible(nexo.getEntidadB(), rawB));
        List<String> visualesA = clavesVisuales(rawA, seleccionadas, nodos, comunes, exclusivos, conocidos, etiquetas);
        List<String> visualesB = clavesVisuales(rawB, seleccionadas, nodos, comunes, exclusivos, conocidos, etiquetas);
        long peso = Math.max(0L, nexo.getIndicadoresTotales() - nexo.getDirectas());
        if (peso <= 0L) return;
        String detalle = detalleNexo(nexo);
        for (String a : visualesA) {
            for (String b : visualesB) {
                if (a.equals(b)) continue;
                AristaBuilder edge = arista(aristas, a, b, RedRelacionalIntegradaVisual.TipoArista.NEXO);
                edge.eventos += peso;
                edge.detalle = combinarDetalle(edge.detalle, detalle);
            }
        }
    }

    private List<String> clavesVisuales(String raw,
                                        Map<String, List<AnclaSeleccionada>> seleccionadas,
                                        Map<String, NodoBuilder> nodos,
                                        Set<String> comunes,
                                        Set<String> exclusivos,
                                        Set<String> conocidos,
                                        Map<String, String> etiquetas) {
        List<AnclaSeleccionada> anclas = seleccionadas.get(raw);
        List<String> salida = new ArrayList<>();
        if (anclas != null && !anclas.isEmpty()) {
            for (AnclaSeleccionada a : anclas) {
                salida.add(a.claveVisual);
            }
            return salida;
        }
        salida.add(asegurarNodoNoSeleccionado(raw, nodos, comunes, exclusivos, conocidos, etiquetas));
        return salida;
    }

    private String asegurarNodoNoSeleccionado(String raw,
                                              Map<String, NodoBuilder> nodos,
                                              Set<String> comunes,
                                              Set<String> exclusivos,
                                              Set<String> conocidos,
                                              Map<String, String> etiquetas) {
        String visual = claveVisualNoSeleccionada(raw);
        RedRelacionalIntegradaVisual.TipoNodo tipo = conocidos.contains(raw)
                ? RedRelacionalIntegradaVisual.TipoNodo.ABONADO_CONOCIDO
                : comunes.contains(raw) ? RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN
                : RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO;
        NodoBuilder actual = nodos.get(visual);
        if (actual == null) {
            nodos.put(visual, new NodoBuilder(visual, visible(etiquetas.get(raw), raw), tipo));
        } else if (prioridad(tipo) > prioridad(actual.tipo)) {
            actual.tipo = tipo;
        }
        return visual;
    }

    private AristaBuilder arista(Map<String, AristaBuilder> aristas,
                                 String claveA,
                                 String claveB,
                                 RedRelacionalIntegradaVisual.TipoArista tipo) {
        String a = limpiar(claveA);
        String b = limpiar(claveB);
        if (a.compareTo(b) > 0 && tipo == RedRelacionalIntegradaVisual.TipoArista.NEXO) {
            String t = a; a = b; b = t;
        }
        String k = a + "\u0000" + b + "\u0000" + tipo.name();
        AristaBuilder salida = aristas.get(k);
        if (salida == null) {
            salida = new AristaBuilder(a, b, tipo);
            aristas.put(k, salida);
        }
        return salida;
    }

    private String detalleNexo(ResultadoNexoMultirrelacionalUnificado n) {
        List<String> partes = new ArrayList<>();
        if (n.getContactosComunes() > 0L) partes.add(n.getContactosComunes() + " contacto(s) común(es)");
        if (n.getCeldasComunes() > 0L) partes.add(n.getCeldasComunes() + " celda(s)/cobertura(s)");
        if (n.getCoincidenciasTemporales() > 0L) partes.add(n.getCoincidenciasTemporales() + " coincidencia(s) temporal(es)");
        if (n.getCoincidenciasEspacioTemporales() > 0L) partes.add(n.getCoincidenciasEspacioTemporales() + " coincidencia(s) espacio-temporal(es)");
        if (n.getSucesiones() > 0L) partes.add(n.getSucesiones() + " sucesión(es)");
        if (n.getIdentidadesTecnicas() > 0L) partes.add(n.getIdentidadesTecnicas() + " identidad(es) técnica(s)");
        if (n.getMovilidadCorrelacionada() > 0L) partes.add(n.getMovilidadCorrelacionada() + " indicador(es) de movilidad correlacionada");
        return partes.isEmpty() ? "Nexo indirecto" : String.join(" · ", partes);
    }

    private String etiquetaEntidad(ResultadoEntidadObservadaUnificada e) {
        String etiqueta = limpiar(e.getEtiquetaVisible());
        if (!etiqueta.isEmpty()) return etiqueta;
        String numero = limpiar(e.getNumeroVisible());
        if (!numero.isEmpty()) return numero;
        return limpiar(e.getClaveNormalizada());
    }

    private String claveVisualNoSeleccionada(String raw) {
        return "C:" + canon(raw);
    }

    private String combinarDetalle(String a, String b) {
        String aa = limpiar(a);
        String bb = limpiar(b);
        if (aa.isEmpty()) return bb;
        if (bb.isEmpty() || aa.contains(bb)) return aa;
        return aa + " · " + bb;
    }

    private RedRelacionalIntegradaVisual.SentidoRelacion sentido(long salientes, long entrantes) {
        if (salientes > 0L && entrantes > 0L) return RedRelacionalIntegradaVisual.SentidoRelacion.BIDIRECCIONAL;
        if (salientes > 0L) return RedRelacionalIntegradaVisual.SentidoRelacion.SALIENTE;
        if (entrantes > 0L) return RedRelacionalIntegradaVisual.SentidoRelacion.ENTRANTE;
        return RedRelacionalIntegradaVisual.SentidoRelacion.SIN_DIRECCION;
    }

    private int prioridad(RedRelacionalIntegradaVisual.TipoNodo tipo) {
        if (tipo == RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO) return 4;
        if (tipo == RedRelacionalIntegradaVisual.TipoNodo.ABONADO_CONOCIDO) return 3;
        if (tipo == RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_COMUN) return 2;
        return 1;
    }

    private int entero(long valor) {
        return valor <= 0L ? 0 : valor >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) valor;
    }

    private String canon(String valor) {
        return limpiar(valor).toUpperCase(Locale.ROOT);
    }

    private String visible(String valor, String respaldo) {
        String v = limpiar(valor);
        return v.isEmpty() ? limpiar(respaldo) : v;
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private final class NodoBuilder {
        final String clave;
        String etiqueta;
        RedRelacionalIntegradaVisual.TipoNodo tipo;
        long eventos;
        int grado;

        NodoBuilder(String clave, String etiqueta, RedRelacionalIntegradaVisual.TipoNodo tipo) {
            this.clave = limpiar(clave);
            this.etiqueta = limpiar(etiqueta);
            this.tipo = tipo == null ? RedRelacionalIntegradaVisual.TipoNodo.CONTACTO_EXCLUSIVO : tipo;
        }

        RedRelacionalIntegradaVisual.Nodo construir() {
            RedRelacionalIntegradaVisual.Nodo n = new RedRelacionalIntegradaVisual.Nodo(clave, etiqueta, tipo);
            n.setEventos(entero(eventos));
            n.setGrado(grado);
            return n;
        }
    }

    private final class AristaBuilder {
        final String claveA;
        final String claveB;
        final RedRelacionalIntegradaVisual.TipoArista tipo;
        long eventos;
        long salientes;
        long entrantes;
        String detalle = "";

        AristaBuilder(String claveA, String claveB, RedRelacionalIntegradaVisual.TipoArista tipo) {
            this.claveA = limpiar(claveA);
            this.claveB = limpiar(claveB);
            this.tipo = tipo == null ? RedRelacionalIntegradaVisual.TipoArista.NEXO : tipo;
        }

        RedRelacionalIntegradaVisual.Arista construir() {
            return new RedRelacionalIntegradaVisual.Arista(
                    claveA,
                    claveB,
                    tipo,
                    entero(eventos),
                    entero(salientes),
                    entero(entrantes),
                    sentido(salientes, entrantes),
                    detalle);
        }
    }

    private static final class AnclaSeleccionada {
        final long id;
        final String claveVisual;
        final String raw;

        AnclaSeleccionada(long id, String claveVisual, String raw) {
            this.id = id;
            this.claveVisual = claveVisual;
            this.raw = raw;
        }
    }
}

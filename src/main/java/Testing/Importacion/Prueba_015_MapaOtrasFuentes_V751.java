/*
 * Builds a temporary SQLite database with two other-source tables and checks how OtrasFuentesDAO
 * turns their records into map footprints, both unfiltered and filtered by IMSI or IMEI across
 * sources. main points user.home at a fresh temporary directory, then runs prepararBaseTemporal to
 * create the schema and four rows, then ejecutarPruebas, where the first failed exigir throws. Its
 * finally block restores user.home and deletes the directory even after a failure, and the OK
 * lines print only after every check passed.
 */
package Testing.Importacion;

import BaseDatos.ConexionSQLite;

import DAO.OtrasFuentesDAO;

import Modelo.RepresentacionMapaOtraFuente;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

public final class Prueba_015_MapaOtrasFuentes_V751 {

private Prueba_015_MapaOtrasFuentes_V751() {}

public static void main(String[] args) throws Exception {
    // System.getProperty can return null, and in that case the restore step in the finally block
    // is skipped.
    String homeOriginal=System.getProperty("user.home");
    File raiz=Files.createTempDirectory("beldelor-hf38-p5-").toFile();
    try {
        // This is set before any ConexionSQLite call, so every connection below is obtained while
        // user.home points at the temporary directory.
        System.setProperty("user.home",raiz.getAbsolutePath());
        prepararBaseTemporal();
        ejecutarPruebas();
        System.out.println("HF38 PARTE 5 - MAPA OTRAS FUENTES: OK");
        System.out.println("Agrupación SQLite: OK");
        System.out.println("Filtro por entidad entre fuentes: OK");
        System.out.println("Cobertura incompleta se conserva como punto: OK");
    } finally {
        if(homeOriginal!=null) System.setProperty("user.home",homeOriginal);
        borrarRecursivo(raiz);
    }
}

private static void prepararBaseTemporal() throws Exception {
    try(Connection con=ConexionSQLite.obtenerConexion(); Statement st=con.createStatement()) {
        st.execute("CREATE TABLE otras_fuentes ("
                +"id_fuente INTEGER PRIMARY KEY,"
                +"tipo_fuente TEXT,"
                +"criterio TEXT,"
                +"valor_consultado TEXT);");

        st.execute("CREATE TABLE registros_otras_fuentes ("
                +"id_registro INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"id_fuente INTEGER,"
                +"fecha_hora TEXT,"
                +"nro_a TEXT,"
                +"nro_b TEXT,"
                +"imsi TEXT,"
                +"imei TEXT,"
                +"celda TEXT,"
                +"latitud TEXT,"
                +"longitud TEXT,"
                +"radio_cobertura TEXT,"
                +"azimut TEXT,"
                +"apertura_horizontal TEXT);");

        st.execute("INSERT INTO otras_fuentes VALUES "
                +"(1,'TRAFICO_CELDA','CELDA','CELDA-A'),"
                +"(2,'IMEI','IMEI','359999999999999');");
    }

    try(Connection con=ConexionSQLite.obtenerConexion()) {
        String sql="INSERT INTO registros_otras_fuentes "
                +"(id_fuente,fecha_hora,nro_a,nro_b,imsi,imei,celda,latitud,longitud,"
                +"radio_cobertura,azimut,apertura_horizontal) VALUES "
                +"(?,?,?,?,?,?,?,?,?,?,?,?);";

        // Source 1 gets two rows on cell C1 with identical coordinates, radius, azimuth and
        // aperture, plus one row on C2 with coordinates but those three fields empty. Source 2
        // gets one row on C3. The C1 rows and the C3 row share one IMSI and one IMEI, while C2
        // uses different ones.
        try(PreparedStatement ps=con.prepareStatement(sql)) {
            insertar(ps,1,"2026-09-11 10:00:00","1111111111","2222222222",
                    "722070000000001","359999999999999","C1","-24.185","-65.299","1.2","50","60");
            insertar(ps,1,"2026-09-11 10:01:00","1111111111","3333333333",
                    "722070000000001","359999999999999","C1","-24.185","-65.299","1.2","50","60");
            insertar(ps,1,"2026-09-11 10:02:00","4444444444","5555555555",
                    "722070000000002","358888888888888","C2","-24.190","-65.310","","","");
            insertar(ps,2,"2026-09-11 11:00:00","6666666666","7777777777",
                    "722070000000001","359999999999999","C3","-24.200","-65.320","2","120","70");
        }
    }
}

private static void ejecutarPruebas() throws Exception {
    OtrasFuentesDAO dao=new OtrasFuentesDAO();

    try(Connection con=ConexionSQLite.obtenerConexion()) {
        List<Long> ids=Arrays.asList(1L,2L);

        // An empty filter type and value apply no entity filter. The expected total is 3: the two
        // C1 rows of source 1 collapse into one footprint, and C2 and C3 give one each.
        long total=dao.contarRepresentacionesMapa(con,ids,"","");
        List<RepresentacionMapaOtraFuente> mapa=
                dao.listarRepresentacionesMapa(con,ids,"","",5000);

        exigir(total==3,"Se esperaban 3 huellas agregadas y se obtuvieron "+total);
        exigir(mapa.size()==3,"La consulta general no devolvió 3 huellas.");

        RepresentacionMapaOtraFuente c1=buscar(mapa,1,"C1");
        exigir(c1!=null,"No se encontró C1.");
        exigir(c1.getApariciones()==2,"C1 debía agrupar 2 eventos.");
        exigir(c1.tieneCoberturaTecnicaCompleta(),"C1 debía tener cobertura completa.");

        // C2 must keep its point through its coordinates, but it must not count as full coverage,
        // because its three technical fields were inserted empty.
        RepresentacionMapaOtraFuente c2=buscar(mapa,1,"C2");
        exigir(c2!=null,"No se encontró C2.");
        exigir(c2.tieneCoordenadasValidas(),"C2 debía conservar coordenadas.");
        exigir(!c2.tieneCoberturaTecnicaCompleta(),
                "C2 no debe inventar cobertura cuando faltan parámetros técnicos.");

        // The shared IMSI matches the C1 group in source 1 and C3 in source 2, which gives 2
        // footprints, and C2 drops out. The IMEI filter below gives 2 for the same reason.
        List<RepresentacionMapaOtraFuente> imsi=
                dao.listarRepresentacionesMapa(con,ids,"IMSI","722070000000001",5000);
        exigir(imsi.size()==2,"El IMSI compartido debía aparecer en dos fuentes.");

        List<RepresentacionMapaOtraFuente> imei=
                dao.listarRepresentacionesMapa(con,ids,"IMEI","359999999999999",5000);
        exigir(imei.size()==2,"El IMEI compartido debía aparecer en dos fuentes.");
    }
}

/**
 * This is a linear search that returns the first footprint with this source id and cell, or null.
 * It skips null elements, and celda must not be null.
 */
private static RepresentacionMapaOtraFuente buscar(List<RepresentacionMapaOtraFuente> lista,
                                                   long idFuente,
                                                   String celda) {
    for(RepresentacionMapaOtraFuente r:lista) {
        if(r!=null && r.getIdFuente()==idFuente && celda.equals(r.getCelda())) return r;
    }
    return null;
}

/**
 * The twelve placeholders are bound in the same order as the column list of the insert statement,
 * with p counting up from 1, so adding or moving a column means changing both.
 */
private static void insertar(PreparedStatement ps,long idFuente,String fecha,String a,String b,
                             String imsi,String imei,String celda,String lat,String lon,
                             String radio,String azimut,String apertura) throws Exception {
    int p=1;
    ps.setLong(p++,idFuente);
    ps.setString(p++,fecha);
    ps.setString(p++,a);
    ps.setString(p++,b);
    ps.setString(p++,imsi);
    ps.setString(p++,imei);
    ps.setString(p++,celda);
    ps.setString(p++,lat);
    ps.setString(p++,lon);
    ps.setString(p++,radio);
    ps.setString(p++,azimut);
    ps.setString(p++,apertura);
    ps.executeUpdate();
}

private static void exigir(boolean condicion,String mensaje) {
    if(!condicion) throw new IllegalStateException(mensaje);
}

/**
 * Children are deleted before their directory because File.delete does not remove a non-empty
 * directory. A null result from listFiles is tolerated, and delete results are ignored.
 */
private static void borrarRecursivo(File archivo) {
    if(archivo==null || !archivo.exists()) return;
    if(archivo.isDirectory()) {
        File[] hijos=archivo.listFiles();
        if(hijos!=null) for(File hijo:hijos) borrarRecursivo(hijo);
    }
    archivo.delete();
}
}

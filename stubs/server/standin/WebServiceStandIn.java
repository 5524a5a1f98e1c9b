// Stands for the bus company's web service, which can't be had: the SOAP operations of
// PublicaEscala.asmx, Mensagens.asmx and RegistraDispositivo.asmx (answered by operation name,
// whatever the host and path) and the images under Logos/, HeadMenus/ and Headers/.
// The app's JVM reaches it through its proxy settings (http.proxyHost/Port, https.proxyHost/Port =
// 127.0.0.1:port): plain http requests arrive with their full URL, https ones as CONNECT, after which
// it speaks TLS with a certificate made here by keytool (see ensureTls). Its data come from a plain
// text file (see stubs/server/data.txt for the format) and are kept and changed in memory.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class WebServiceStandIn {

    public static final int DEFAULT_PORT = 18089;
    static final String PASSWORD = "changeit";
    /** The https hosts named in the app's code, plus docs.google.com (payslip and terms viewer). */
    static final String[] TLS_HOSTS = {"ws.escala-transporte.example", "ws.avisos.example", "ws.example",
            "www.transit-service.example", "www.webservice.example", "docs.google.com", "localhost"};

    /** MainActivity.InfoEmpresa, in its order. */
    static final String[] INFO = ("Descricao Endereco Bairro Cidade UF Telefone Telefone2 Email1 Email2 Email3 Site"
            + " Lat Lng Cabec Url_Mural UsaEscala UsaFerias UsaContracheques MostraJornada MostraLinha Perfil"
            + " HostFTP UsuarioFTP SenhaFTP CaminhoFTP Url_PDF UsaSolicitaServico DiasConsultaSolicitaServico"
            + " UsaSolicitaEscala DiasConsultaSolicitaEscala DiasMaxSolicitaEscala DiasMinSolicitaEscala"
            + " NomeReduzido SuperUsuario").split(" ");
    /** The columns of each kind of line in the data file. */
    static final Map<String, String[]> COLUMNS = new LinkedHashMap<>();
    static {
        COLUMNS.put("company", ("Codigo Situacao Ativo " + String.join(" ", INFO)).split(" "));
        COLUMNS.put("employee", "Matricula Empresa Senha CPF Funcao Apelido Nascimento Admissao".split(" "));
        COLUMNS.put("notice", "ID Matricula Empresa Mensagem Visualizada OK Tipo DataBloq".split(" "));
        COLUMNS.put("novelty", "Matricula Empresa Novidade".split(" "));
        COLUMNS.put("scale", ("Matricula Empresa DataEsc Linha Tabela Veiculo LocalPegada Turno1E Turno1S"
                + " Turno2E Turno2S Visualizada").split(" "));
        COLUMNS.put("dayoff", "Matricula Empresa DataEsc Tabela Motivo Visualizada Legenda".split(" "));
        COLUMNS.put("trip", "Empresa Data Tabela Sequencia Linha Sentido Tipo Saida Chegada APD".split(" "));
        COLUMNS.put("vacation", "Matricula Empresa ID Tipo Vencimento DataInicial DataFinal".split(" "));
        COLUMNS.put("tickets", "Matricula Empresa Qtde Valor Compet DataFinal".split(" "));
        COLUMNS.put("service", "ID Matricula Empresa DataLan Prefixo Solicitacao Retorno".split(" "));
        COLUMNS.put("scalerequest", "ID Matricula Empresa DataLan DataSolicita Solicitacao Atendida Justificativa".split(" "));
        COLUMNS.put("token", "Matricula Empresa Token".split(" "));
    }
    static final Set<String> DATES = Set.of("Nascimento", "Admissao", "DataBloq", "DataEsc", "Data", "Vencimento",
            "DataInicial", "DataFinal", "Compet", "DataLan", "DataSolicita");
    static final Set<String> KEYS = Set.of("Codigo", "Matricula", "Empresa", "ID", "fCodigo", "fFuncionario", "fEmpresa", "fID");
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final Pattern RELATIVE = Pattern.compile("([+-]\\d+)([dmy]?)");
    static final Pattern PARAM = Pattern.compile(
            "<(?:[\\w.-]+:)?(f\\w+)\\b[^>]*?(?:/>|>(.*?)</(?:[\\w.-]+:)?\\1\\s*>)", Pattern.DOTALL);
    static final Pattern FIRST_IN_BODY = Pattern.compile("<(?:[\\w.-]+:)?Body\\b[^>]*>\\s*<(?:[\\w.-]+:)?(\\w+)");
    static final Pattern LOGO = Pattern.compile(".*/Logos/(\\d+)\\.png");
    static final Pattern HEADER = Pattern.compile(".*/Headers/header_(\\d+)\\.png");

    private static final Map<Integer, WebServiceStandIn> RUNNING = new HashMap<>();

    private final Path dataFile;
    private final Map<String, List<Map<String, String>>> data = new HashMap<>();
    private final ServerSocket server;
    private final SSLSocketFactory tls;

    private WebServiceStandIn(int port, Path dataFile) throws Exception {
        this.dataFile = dataFile;
        load(dataFile);
        Path keystore = ensureTls(Paths.get(System.getProperty("standin.tlsdir", "target/standin")));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::acceptLoop, "standin-accept-" + port());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts the stand-in on 127.0.0.1:port (0 = any free port) with the data of dataFile, or returns the
     * one already running there on the same file (a different file restarts it).
     */
    public static synchronized WebServiceStandIn start(int port, Path dataFile) {
        Path file = dataFile.toAbsolutePath().normalize();
        WebServiceStandIn running = RUNNING.get(port);
        if (running != null && !running.server.isClosed() && running.dataFile.equals(file)) return running;
        if (running != null) running.stop();
        try {
            WebServiceStandIn started = new WebServiceStandIn(port, file);
            RUNNING.put(started.port(), started);
            return started;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in web service could not start on port " + port, e);
        }
    }

    public void stop() {
        synchronized (WebServiceStandIn.class) {
            RUNNING.remove(port(), this);
        }
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Usage: WebServiceStandIn [port [dataFile]]; defaults from -Dstandin.port and -Dstandin.data. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT);
        Path file = Paths.get(args.length > 1 ? args[1] : System.getProperty("standin.data", "stubs/server/data.txt"));
        WebServiceStandIn s = start(port, file);
        System.out.println("WebServiceStandIn listening on 127.0.0.1:" + s.port() + " with " + file);
        Thread.currentThread().join();
    }

    // ---- what the server now holds, for tests ----

    public synchronized String password(int matricula, int empresa) {
        Map<String, String> e = first("employee", "Matricula", "" + matricula, "Empresa", "" + empresa);
        return e == null ? null : e.get("Senha");
    }

    public synchronized int accessCount(int matricula, int empresa) {
        Map<String, String> e = first("employee", "Matricula", "" + matricula, "Empresa", "" + empresa);
        return e == null ? 0 : Integer.parseInt(e.getOrDefault("Acessos", "0"));
    }

    public synchronized boolean noticeSeen(int id, int empresa) {
        Map<String, String> n = first("notice", "ID", "" + id, "Empresa", "" + empresa);
        return n != null && "1".equals(n.get("Visualizada"));
    }

    /** data as yyyy-MM-dd. */
    public synchronized boolean scaleDaySeen(int matricula, int empresa, String data, String tabela) {
        return days("" + matricula, "" + empresa)
                .anyMatch(d -> d.get("DataEsc").equals(data) && d.get("Tabela").equals(tabela) && "1".equals(d.get("Visualizada")));
    }

    public synchronized boolean novelty(int matricula, int empresa) {
        Map<String, String> n = first("novelty", "Matricula", "" + matricula, "Empresa", "" + empresa);
        return n != null && "1".equals(n.get("Novidade"));
    }

    public synchronized String token(int matricula, int empresa) {
        Map<String, String> t = first("token", "Matricula", "" + matricula, "Empresa", "" + empresa);
        return t == null ? null : t.get("Token");
    }

    /** The employee's service requests, oldest first, each as "DataLan(yyyy-MM-dd)|Prefixo|Solicitacao". */
    public synchronized List<String> serviceRequests(int matricula, int empresa) {
        return where("service", "Matricula", "" + matricula, "Empresa", "" + empresa)
                .map(r -> r.get("DataLan") + "|" + r.get("Prefixo") + "|" + r.get("Solicitacao")).collect(Collectors.toList());
    }

    /** The employee's scale requests, oldest first, each as "DataSolicita(yyyy-MM-dd)|Solicitacao". */
    public synchronized List<String> scaleRequests(int matricula, int empresa) {
        return where("scalerequest", "Matricula", "" + matricula, "Empresa", "" + empresa)
                .map(r -> r.get("DataSolicita") + "|" + r.get("Solicitacao")).collect(Collectors.toList());
    }

    // ---- data ----

    private void load(Path file) throws IOException {
        LocalDate today = LocalDate.now();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            String[] columns = COLUMNS.get(f[0].trim());
            if (columns == null || f.length != columns.length + 1) {
                throw new IllegalArgumentException(file + ":" + (n + 1) + ": unknown kind or not "
                        + (columns == null ? "?" : columns.length) + " fields: " + line);
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                String v = f[i + 1].trim();
                row.put(columns[i], DATES.contains(columns[i]) ? date(v, today) : KEYS.contains(columns[i]) ? key(v) : v);
            }
            rows(f[0].trim()).add(row);
        }
    }

    /** yyyy-MM-dd, or today with offsets such as today+3, today-2, today-36y, today-40y-100d; "" = none. */
    static String date(String v, LocalDate today) {
        if (v.isEmpty() || !v.startsWith("today")) return v.isEmpty() ? "" : LocalDate.parse(v).toString();
        LocalDate d = today;
        Matcher m = RELATIVE.matcher(v.substring(5));
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            d = m.group(2).equals("y") ? d.plusYears(n) : m.group(2).equals("m") ? d.plusMonths(n) : d.plusDays(n);
        }
        return d.toString();
    }

    /** A number without leading zeros, so that "05" and "5" name the same company. */
    static String key(String v) {
        String t = v.trim();
        return t.matches("\\d{1,18}") ? String.valueOf(Long.parseLong(t)) : t;
    }

    private List<Map<String, String>> rows(String kind) {
        return data.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** Rows of a kind whose columns equal the given values: where(kind, column, value, column, value...). */
    private Stream<Map<String, String>> where(String kind, String... columnValues) {
        return rows(kind).stream().filter(r -> {
            for (int i = 0; i < columnValues.length; i += 2) {
                if (!r.getOrDefault(columnValues[i], "").equals(columnValues[i + 1])) return false;
            }
            return true;
        });
    }

    private Map<String, String> first(String kind, String... columnValues) {
        return where(kind, columnValues).findFirst().orElse(null);
    }

    private Map<String, String> company(String code) {
        return first("company", "Codigo", code);
    }

    /** The employee of that company; a company's super user is known in every company. */
    private Map<String, String> employee(String matricula, String empresa) {
        Map<String, String> e = first("employee", "Matricula", matricula, "Empresa", empresa);
        if (e != null || company(empresa) == null) return e;
        Map<String, String> own = first("company", "SuperUsuario", matricula);
        return own == null ? null : first("employee", "Matricula", matricula, "Empresa", own.get("Codigo"));
    }

    /** Scheduled and not-scheduled days of an employee, by date. */
    private Stream<Map<String, String>> days(String matricula, String empresa) {
        return Stream.concat(where("scale", "Matricula", matricula, "Empresa", empresa),
                where("dayoff", "Matricula", matricula, "Empresa", empresa))
                .sorted(Comparator.comparing(d -> d.get("DataEsc")));
    }

    private int nextId(String kind) {
        return rows(kind).stream().mapToInt(r -> Integer.parseInt(r.get("ID"))).max().orElse(0) + 1;
    }

    private static LocalDate dmy(String v) {
        try {
            return LocalDate.parse(v.trim(), DMY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean cpfValid(String digits) {
        if (!digits.matches("\\d{11}") || digits.chars().distinct().count() == 1) return false;
        for (int n = 9; n <= 10; n++) {
            int sum = 0;
            for (int i = 0; i < n; i++) sum += (digits.charAt(i) - '0') * (n + 1 - i);
            if (sum * 10 % 11 % 10 != digits.charAt(n) - '0') return false;
        }
        return true;
    }

    // ---- operations ----

    /** The content of <op>Result, or null for an unknown operation. */
    synchronized String answer(String op, Map<String, String> p) {
        String mat = p.getOrDefault("fFuncionario", ""), emp = p.getOrDefault("fEmpresa", "");
        Map<String, String> e = employee(mat, emp);
        String nick = e == null ? "" : e.get("Apelido");
        switch (op) {
            case "ValidaEmpresa": {
                Map<String, String> c = company(p.getOrDefault("fCodigo", ""));
                return c == null ? el("Situacao", "NAO_EXISTE") + el("Ativo", "0")
                        : el("Situacao", c.get("Situacao")) + el("Ativo", c.get("Ativo"));
            }
            case "InfoEmpresa": {
                Map<String, String> c = company(p.getOrDefault("fCodigo", ""));
                StringBuilder sb = new StringBuilder();
                for (String name : INFO) {
                    String v = c == null ? "" : c.get(name);
                    sb.append(el(name, name.equals("SuperUsuario") && v.isEmpty() ? " " : v));
                }
                return sb.toString();
            }
            case "BuscaNomeEmpresa": {
                Map<String, String> c = company(p.getOrDefault("fCodigo", ""));
                return c == null ? "NAO_EXISTE" : esc(c.get("NomeReduzido"));
            }
            case "ValidaFuncionario": {
                String cpf = p.getOrDefault("fCPF", ""), senha = p.getOrDefault("fSenha", "");
                if (!cpf.isEmpty()) {
                    String digits = cpf.replaceAll("\\D", "");
                    if (!cpfValid(digits)) return "2";
                    return e != null && digits.equals(e.get("CPF").replaceAll("\\D", "")) ? "0" : "1";
                }
                return e != null && !senha.isEmpty() && senha.equals(e.get("Senha")) ? "0" : "1";
            }
            case "BuscaFuncao":
                return e == null ? "0" : e.get("Funcao");
            case "BuscaApelido":
                return esc(nick);
            case "BuscaDatas":
                return fields(e == null ? Map.of() : e, "Nascimento", "Admissao");
            case "RegistraAcesso":
                if (e == null) return "0";
                e.put("Acessos", String.valueOf(Integer.parseInt(e.getOrDefault("Acessos", "0")) + 1));
                return "1";
            case "MostrarMensagens":
                return where("notice", "Matricula", mat, "Empresa", emp)
                        .map(n -> "<Aviso>" + fields(n, "ID", "Mensagem", "Visualizada", "OK", "Tipo", "DataBloq") + "</Aviso>")
                        .collect(Collectors.joining());
            case "VerificaNovidade": {
                Map<String, String> n = first("novelty", "Matricula", mat, "Empresa", emp);
                return n != null && "1".equals(n.get("Novidade")) ? "1" : "0";
            }
            case "VistoNovidade": {
                if (e == null) return "1";
                where("novelty", "Matricula", mat, "Empresa", emp).forEach(n -> n.put("Novidade", "0"));
                return "0";
            }
            case "VistoMensagem3":
            case "VistoChamada3": {
                Map<String, String> n = first("notice", "ID", p.getOrDefault("fID", ""), "Empresa", emp);
                if (n == null) return "0";
                n.put("Visualizada", p.getOrDefault("fVisto", "1"));
                return "1";
            }
            case "ObterEscala2":
                return days(mat, emp).map(d -> {
                    Map<String, String> day = new LinkedHashMap<>(d);
                    day.put("Apelido", nick);
                    return d.containsKey("Motivo")
                            ? "<Escala>" + fields(day, "DataEsc", "Tabela", "Motivo", "Apelido", "Visualizada", "Legenda") + "</Escala>"
                            : "<Escala>" + fields(day, "DataEsc", "Linha", "Tabela", "Veiculo", "LocalPegada", "Turno1E",
                                    "Turno1S", "Turno2E", "Turno2S", "Apelido", "Visualizada") + "</Escala>";
                }).collect(Collectors.joining());
            case "VistoEscala2": {
                String data = p.getOrDefault("fData", "").trim(), tabela = p.getOrDefault("fTabela", "").trim();
                List<Map<String, String>> seen = days(mat, emp)
                        .filter(d -> d.get("DataEsc").equals(data) && d.get("Tabela").equals(tabela)).collect(Collectors.toList());
                seen.forEach(d -> d.put("Visualizada", "1"));
                return seen.isEmpty() ? "0" : "1";
            }
            case "ViagensTabela":
                return where("trip", "Empresa", emp, "Data", p.getOrDefault("fData", "").trim(), "Tabela", p.getOrDefault("fTabela", "").trim())
                        .sorted(Comparator.comparingInt(t -> Integer.parseInt(t.get("Sequencia"))))
                        .map(t -> "<Viagem>" + fields(t, "Sequencia", "Linha", "Sentido", "Tipo", "Saida", "Chegada", "APD") + "</Viagem>")
                        .collect(Collectors.joining());
            case "ObterFerias": {
                Map<String, String> v = first("vacation", "Matricula", mat, "Empresa", emp);
                Map<String, String> out = new LinkedHashMap<>(v == null ? Map.of("ID", "0") : v);
                out.put("Apelido", nick);
                return "<Ferias>" + fields(out, "ID", "Tipo", "Vencimento", "DataInicial", "DataFinal", "Apelido") + "</Ferias>";
            }
            case "ObterTickets": {
                Map<String, String> t = first("tickets", "Matricula", mat, "Empresa", emp);
                return "<Ticket>" + fields(t == null ? Map.of("Qtde", "0", "Valor", "0,00") : t, "Qtde", "Valor", "Compet", "DataFinal") + "</Ticket>";
            }
            case "ObterSolicitacoes":
                return where("service", "Matricula", mat, "Empresa", emp)
                        .sorted(Comparator.comparingInt((Map<String, String> r) -> Integer.parseInt(r.get("ID"))).reversed())
                        .map(r -> "<SolicitacaoServico>" + fields(r, "ID", "DataLan", "Prefixo", "Solicitacao", "Retorno") + "</SolicitacaoServico>")
                        .collect(Collectors.joining());
            case "GravaSolicitacao": {
                LocalDate lan = dmy(p.getOrDefault("fDataLan", ""));
                String prefixo = p.getOrDefault("fPrefixo", "").trim();
                if (e == null || lan == null || prefixo.isEmpty()) return "2";
                if (first("service", "Empresa", emp, "Prefixo", prefixo, "DataLan", lan.toString()) != null) return "1";
                Map<String, String> r = new LinkedHashMap<>();
                r.put("ID", String.valueOf(nextId("service")));
                r.put("Matricula", mat);
                r.put("Empresa", emp);
                r.put("DataLan", lan.toString());
                r.put("Prefixo", prefixo);
                r.put("Solicitacao", p.getOrDefault("fSolicitacao", ""));
                r.put("Retorno", "Solicitação em análise");
                rows("service").add(r);
                return "0";
            }
            case "ObterSolicitaEsc":
                return where("scalerequest", "Matricula", mat, "Empresa", emp)
                        .sorted(Comparator.comparingInt((Map<String, String> r) -> Integer.parseInt(r.get("ID"))).reversed())
                        .map(r -> "<SolicitacaoEscala>" + fields(r, "ID", "DataLan", "DataSolicita", "Solicitacao", "Atendida",
                                "Justificativa") + "</SolicitacaoEscala>")
                        .collect(Collectors.joining());
            case "GravaSolicitacaoEsc": {
                LocalDate lan = dmy(p.getOrDefault("fDataLan", "")), asked = dmy(p.getOrDefault("fDataSolicita", ""));
                if (e == null || lan == null || asked == null) return "2";
                if (first("scalerequest", "Matricula", mat, "Empresa", emp, "DataSolicita", asked.toString()) != null) return "1";
                Map<String, String> r = new LinkedHashMap<>();
                r.put("ID", String.valueOf(nextId("scalerequest")));
                r.put("Matricula", mat);
                r.put("Empresa", emp);
                r.put("DataLan", lan.toString());
                r.put("DataSolicita", asked.toString());
                r.put("Solicitacao", p.getOrDefault("fSolicitacao", ""));
                r.put("Atendida", "");
                r.put("Justificativa", "");
                rows("scalerequest").add(r);
                return "0";
            }
            case "TrocaSenha": {
                String nova = p.getOrDefault("fNovaSenha", "");
                if (e == null || nova.isEmpty()) return "2";
                if (!e.get("Senha").equals(p.getOrDefault("fSenhaAtual", ""))) return "1";
                e.put("Senha", nova);
                return "0";
            }
            case "EnviarToken": {
                String codigo = p.getOrDefault("fCodigo", "");
                if (employee(codigo, emp) == null) return "false";
                Map<String, String> t = first("token", "Matricula", codigo, "Empresa", emp);
                if (t == null) {
                    t = new LinkedHashMap<>();
                    t.put("Matricula", codigo);
                    t.put("Empresa", emp);
                    rows("token").add(t);
                }
                t.put("Token", p.getOrDefault("fToken", ""));
                return "true";
            }
            default:
                return null;
        }
    }

    /** Child elements in the given order; DataEsc as dd/MM/yyyy, other dates as yyyy-MM-ddT00:00:00. */
    static String fields(Map<String, String> row, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            String v = row.getOrDefault(name, "");
            if (name.equals("DataEsc")) v = LocalDate.parse(v).format(DMY);
            else if (DATES.contains(name)) v = (v.isEmpty() ? "0001-01-01" : v) + "T00:00:00";
            sb.append(el(name, v));
        }
        return sb.toString();
    }

    static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unesc(String s) {
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|lt|gt|amp|quot|apos);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String g = m.group(1);
            String r = g.equals("lt") ? "<" : g.equals("gt") ? ">" : g.equals("amp") ? "&" : g.equals("quot") ? "\""
                    : g.equals("apos") ? "'" : new String(Character.toChars(g.startsWith("#x")
                    ? Integer.parseInt(g.substring(2), 16) : Integer.parseInt(g.substring(1))));
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        return m.appendTail(sb).toString();
    }

    // ---- HTTP ----

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "standin-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            String line = readLine(socket.getInputStream());
            if (line == null) return;
            if (line.startsWith("CONNECT ")) {
                String host = line.split(" ")[1].split(":")[0];
                readHeaders(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // The same certificate is offered whatever host the CONNECT names. A real proxy
                // would pass the named server's own certificate through, so a client that checks
                // host names accepts this one only for TLS_HOSTS and 127.0.0.1.
                try (SSLSocket ssl = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true)) {
                    ssl.setUseClientMode(false);
                    // Only one request is read through the tunnel before the socket closes. A real
                    // proxy relays bytes both ways until either side closes, so here each https
                    // call needs a new CONNECT.
                    line = readLine(ssl.getInputStream());
                    if (line != null) exchange(line, ssl.getInputStream(), ssl.getOutputStream());
                }
            } else {
                exchange(line, socket.getInputStream(), socket.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** One request (its first line already read) and its answer; the connection then closes. */
    private void exchange(String requestLine, InputStream in, OutputStream out) throws IOException {
        String[] parts = requestLine.split(" ");
        Map<String, String> headers = readHeaders(in);
        String path = parts.length > 1 ? parts[1].replaceFirst("^[a-zA-Z]+://[^/]*", "").replaceFirst("[?#].*", "") : "/";
        if (parts[0].equals("POST")) {
            String body = new String(readBody(in, out, headers), StandardCharsets.UTF_8);
            soap(headers.getOrDefault("soapaction", ""), body, out);
        } else if (parts[0].equals("GET") || parts[0].equals("HEAD")) {
            byte[] png = image(path);
            if (png == null) send(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(out, "200 OK", "image/png", parts[0].equals("HEAD") ? new byte[0] : png);
        } else {
            send(out, "405 Method Not Allowed", "text/plain", new byte[0]);
        }
    }

    private void soap(String soapAction, String body, OutputStream out) throws IOException {
        String op = soapAction.replace("\"", "").trim();
        op = op.substring(op.lastIndexOf('/') + 1);
        if (op.isEmpty()) {
            Matcher m = FIRST_IN_BODY.matcher(body);
            op = m.find() ? m.group(1) : "";
        }
        Map<String, String> params = new HashMap<>();
        // Parameters are matched by a regex rather than parsed as XML. Any element whose local
        // name starts with f counts, at any depth; CDATA sections are not unwrapped; and a name
        // given twice keeps its last value.
        Matcher m = PARAM.matcher(body);
        while (m.find()) {
            String v = m.group(2) == null ? "" : unesc(m.group(2));
            params.put(m.group(1), KEYS.contains(m.group(1)) ? key(v) : v);
        }
        String result = answer(op, params);
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>"
                + (result == null
                ? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown operation " + esc(op) + "</faultstring></soap:Fault>"
                : "<" + op + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>" + result + "</" + op + "Result></"
                + op + "Response>")
                + "</soap:Body></soap:Envelope>";
        send(out, result == null ? "500 Internal Server Error" : "200 OK", "text/xml; charset=utf-8",
                envelope.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] image(String path) throws IOException {
        Matcher m;
        synchronized (this) {
            if ((m = LOGO.matcher(path)).matches() && company(key(m.group(1))) != null) return png(200, 100, 0x1E50A0);
            if ((m = HEADER.matcher(path)).matches() && company(key(m.group(1))) != null) return png(320, 80, 0xE07000);
        }
        if (path.endsWith("/HeadMenus/header.png")) return png(320, 80, 0x2E8B57);
        if (path.endsWith("/Headers/header_soft.png")) return png(320, 80, 0x606060);
        return null;
    }

    /** A PNG of one solid colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** A line without its CR LF, read byte by byte (nothing is read ahead of a CONNECT); null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') line.write(b);
        if (b == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
    }

    /** Header names in lower case. */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            // A header sent more than once keeps only its last value, whereas HTTP lets repeated
            // fields be joined with commas.
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, OutputStream out, Map<String, String> headers) throws IOException {
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // trailers
            }
            return body.toByteArray();
        }
        return in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
    }

    // ---- TLS material ----

    /**
     * Makes, if absent, in dir: keystore.p12 (a key and a self-signed certificate for TLS_HOSTS),
     * truststore.p12 (only that certificate) and standin.pem (the certificate, for curl), all with
     * password changeit; returns the keystore's path. The app's JVM trusts it through
     * -Djavax.net.ssl.trustStore=dir/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
     */
    public static synchronized Path ensureTls(Path dir) throws IOException, InterruptedException {
        Path keystore = dir.resolve("keystore.p12"), truststore = dir.resolve("truststore.p12"), pem = dir.resolve("standin.pem");
        if (Files.exists(keystore) && Files.exists(truststore)) return keystore;
        Files.createDirectories(dir);
        Files.deleteIfExists(keystore);
        Files.deleteIfExists(truststore);
        Files.deleteIfExists(pem);
        String san = Arrays.stream(TLS_HOSTS).map(h -> "dns:" + h).collect(Collectors.joining(",")) + ",ip:127.0.0.1";
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=WebServiceStandIn", "-ext", "SAN=" + san, "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keystore.toString(), "-storepass", PASSWORD,
                "-file", pem.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", pem.toString(), "-storetype", "PKCS12",
                "-keystore", truststore.toString(), "-storepass", PASSWORD);
        return keystore;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output);
    }
}

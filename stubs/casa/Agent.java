/*
 * Stand-in for the agent platform's Agent (not available). Each agent listens on its port on
 * this machine and exchanges messages with agents in the same or another process: a request
 * is one connection that carries the message and then its answer. An agent answers one request
 * at a time. Lisp is read and evaluated
 * by ABCL; this class only joins it to the agents.
 */
package casa;

import casa.abcl.ParamsMap;
import casa.ui.AgentUI;

import jade.semantics.lang.sl.grammar.Term;

import org.armedbear.lisp.Interpreter;
import org.armedbear.lisp.JavaObject;
import org.armedbear.lisp.Lisp;
import org.armedbear.lisp.LispObject;
import org.armedbear.lisp.Primitive;
import org.armedbear.lisp.Symbol;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Agent {
  private static final ThreadFactory daemons = new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }
  };
  public AgentUI primaryUI;
  protected final ParamsMap params;
  private final int port;
  /** sends this agent's messages one after the other, each after the answer to the one before */
  private final ExecutorService sender = Executors.newSingleThreadExecutor(daemons);
  /** answers the requests that come in, one after the other */
  private final ExecutorService handler = Executors.newSingleThreadExecutor(daemons);
  private static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, daemons);
  /** the agent that Lisp evaluated on this thread applies its operators to */
  private static final ThreadLocal<Agent> evaluating = new ThreadLocal<Agent>();

  static {
    Interpreter.createInstance();
    new Primitive("AGENT.TELL", Lisp.PACKAGE_CL_USER, false) {
      @Override
      public LispObject execute(LispObject[] args) {
        try {
          evaluating.get().sendMessage("request", "execute", new URLDescriptor(args[0].getStringValue()),
              "language", "lisp", "content", args[1].getStringValue());
        } catch (Exception e) {
          return Lisp.error(new org.armedbear.lisp.SimpleError("agent.tell: " + e));
        }
        return Lisp.NIL;
      }
    };
  }

  public Agent(ParamsMap params, AgentUI ui) throws Exception {
    this.params = params;
    this.primaryUI = ui;
    this.port = Integer.parseInt(String.valueOf(params.getJavaObject("PORT")));
  }

  /** Listens on the agent's port, then calls initializeAfterRegistered. */
  void start() throws Exception {
    final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            final Socket s = server.accept();
            final MLMessage msg = (MLMessage)new ObjectInputStream(s.getInputStream()).readObject();
            handler.execute(new Runnable() {
              public void run() {
                try {
                  new ObjectOutputStream(s.getOutputStream()).writeObject(answer(msg));
                  s.close();
                } catch (Exception e) {
                  println("warning", "Agent: cannot answer " + msg, e);
                }
              }
            });
          } catch (Exception e) {
            println("warning", "Agent: bad incoming message", e);
          }
        }
      }
    }, "agent " + port).start();
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      public void run() {
        pendingFinishRun();
      }
    }));
    initializeAfterRegistered(true);
  }

  public void initializeAfterRegistered(boolean isRegistered) {
    println("info", getClass().getSimpleName() + " listening at :" + port);
  }

  /** Called when the agent ends. */
  public void pendingFinishRun() {
  }

  /**
   * A request in Lisp is evaluated here; a request with act "x-y" calls performXY with the
   * message or, where it takes a String, the message's content.
   */
  MLMessage answer(MLMessage msg) {
    String act = msg.getParameter("act");
    PerformDescriptor pd;
    try {
      if ("lisp".equals(msg.getParameter("language"))) {
        pd = new PerformDescriptor();
        pd.put("content", String.valueOf(abclEval(msg.getParameter("content"), null)));
      } else {
        Method m = findMethod("perform", act);
        if (m == null)
          pd = new PerformDescriptor(-1, "not understood: " + act);
        else
          pd = (PerformDescriptor)m.invoke(this, m.getParameterTypes()[0] == String.class ? msg.getContent() : msg);
      }
    } catch (Throwable e) {
      if (e instanceof InvocationTargetException) e = e.getCause();
      pd = new PerformDescriptor(-1, e.toString());
    }
    MLMessage reply = MLMessage.getNewMLMessage("performative", pd == null || pd.status >= 0 ? "inform" : "failure",
        "act", act, "sender", ":" + port, "receiver", msg.getParameter("sender"),
        "status", String.valueOf(pd == null ? 0 : pd.status));
    if (pd != null) {
      if (pd.text != null) reply.params.put("content", pd.text);
      reply.params.putAll(pd.pairs);
    }
    return reply;
  }

  /** @return the method prefix + "XY" for act "x-y" that takes one argument, or null */
  private Method findMethod(String prefix, String act) {
    StringBuilder name = new StringBuilder(prefix);
    for (String part : act.split("-"))
      if (!part.isEmpty()) name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    for (Method m : getClass().getMethods())
      if (m.getName().equals(name.toString()) && m.getParameterCount() == 1) return m;
    return null;
  }

  /** Sends msg to its receiver and waits up to ms (0: forever) for the answer. */
  private MLMessage exchange(MLMessage msg, long ms) throws Exception {
    msg.params.put("sender", ":" + port);
    URLDescriptor to = new URLDescriptor(msg.getParameter("receiver"));
    try (Socket s = new Socket(to.host, to.port)) {
      s.setSoTimeout((int)ms);
      new ObjectOutputStream(s.getOutputStream()).writeObject(msg);
      return (MLMessage)new ObjectInputStream(s.getInputStream()).readObject();
    }
  }

  /**
   * Sends a message without waiting; the answer calls this agent's receiveXY(MLMessage) for
   * act "x-y" where it has one.
   */
  public void sendMessage(String performative, final String act, URLDescriptor to, String... keyValues) {
    final MLMessage msg = MLMessage.getNewMLMessage("performative", performative, "act", act, "receiver", to.toString());
    for (int i = 0; i + 1 < keyValues.length; i += 2)
      msg.params.put(keyValues[i], keyValues[i + 1]);
    sender.execute(new Runnable() {
      public void run() {
        try {
          MLMessage reply = exchange(msg, 0);
          Method m = findMethod("receive", act);
          if (m != null && m.getParameterTypes()[0] == MLMessage.class) m.invoke(Agent.this, reply);
          else if ("failure".equals(reply.getParameter("performative")))
            println("warning", "Agent.sendMessage: " + reply.toString(true));
        } catch (Throwable e) {
          println("error", "Agent.sendMessage: " + msg, e);
        }
      }
    });
  }

  public StatusObject<MLMessage> sendRequestAndWait(MLMessage msg, long ms) {
    try {
      MLMessage reply = exchange(msg, ms);
      boolean failed = "failure".equals(reply.getParameter("performative"));
      return new StatusObject<MLMessage>(failed ? -1 : 0, reply, failed ? reply.getParameter("content") : "success");
    } catch (Exception e) {
      return new StatusObject<MLMessage>(-2, null, e.toString());
    }
  }

  /**
   * Has the agent at url evaluate lispExpression.
   * @return the fields of the result's printed form, split at commas, or null on a failure
   */
  public Collection<Term> queryRef(URLDescriptor url, String lispExpression, long ms) {
    StatusObject<MLMessage> stat = sendRequestAndWait(MLMessage.getNewMLMessage("performative", "query-ref",
        "act", "query-ref", "receiver", url.toString(), "language", "lisp", "content", lispExpression), ms);
    if (stat.getStatusValue() < 0) {
      println("warning", "Agent.queryRef " + lispExpression + ": " + stat);
      return null;
    }
    Collection<Term> terms = new ArrayList<Term>();
    for (String field : stat.getObject().getParameter("content").split(","))
      terms.add(new Term(field.trim()));
    return terms;
  }

  /**
   * Evaluates Lisp in this agent.
   * @param bindings not used by this stand-in
   * @return the result as a Java object (a String, an Integer, the object an operator returned)
   */
  public Object abclEval(String expression, Map<String, Object> bindings) {
    Agent outer = evaluating.get();
    evaluating.set(this);
    try {
      return Interpreter.evaluate(expression).javaInstance();
    } finally {
      evaluating.set(outer);
    }
  }

  /**
   * Makes each @LispAccessible method of c a Lisp operator, named by the annotation or the
   * method, applied to the agent that evaluates it.
   */
  public static void createCasaLispOperators(Class<?> c) {
    for (final Method m : c.getDeclaredMethods()) {
      LispAccessible la = m.getAnnotation(LispAccessible.class);
      if (la == null) continue;
      final LispAccessible.Argument[] names = la.arguments();
      new Primitive(la.name().isEmpty() ? m.getName().toUpperCase() : la.name().toUpperCase(), Lisp.PACKAGE_CL_USER, false) {
        @Override
        public LispObject execute(LispObject[] args) {
          Agent agent = evaluating.get();
          if (!m.getDeclaringClass().isInstance(agent))
            return Lisp.error(new org.armedbear.lisp.SimpleError(m.getName() + " is not an operator of " + agent));
          try {
            return JavaObject.getInstance(m.invoke(agent, arguments(m, names, args)), true);
          } catch (InvocationTargetException e) {
            return Lisp.error(new org.armedbear.lisp.SimpleError(m.getName() + ": " + e.getCause()));
          } catch (Exception e) {
            return Lisp.error(new org.armedbear.lisp.SimpleError(m.getName() + ": " + e));
          }
        }
      };
    }
  }

  /**
   * Lisp arguments to the method's parameters: positional ones in order, ":name value" by the
   * Argument names, and a bare ":name" as true for a boolean.
   */
  static Object[] arguments(Method m, LispAccessible.Argument[] names, LispObject[] args) {
    Class<?>[] types = m.getParameterTypes();
    Object[] values = new Object[types.length];
    boolean[] set = new boolean[types.length];
    int next = 0;
    for (int i = 0; i < args.length; i++) {
      int p = next;
      if (isKeyword(args[i])) {
        String key = ((Symbol)args[i]).getName();
        for (p = 0; p < names.length && !names[p].name().equalsIgnoreCase(key); p++);
        if (p == names.length) throw new IllegalArgumentException("no argument :" + key.toLowerCase());
        boolean bare = i + 1 == args.length || isKeyword(args[i + 1]);
        if (bare && (types[p] == boolean.class || types[p] == Boolean.class)) {
          values[p] = true;
          set[p] = true;
          continue;
        }
        i++;
      } else {
        while (p < types.length && set[p]) p++;
        if (p >= types.length) throw new IllegalArgumentException("too many arguments");
        next = p + 1;
      }
      values[p] = convert(args[i], types[p]);
      set[p] = true;
    }
    for (int p = 0; p < types.length; p++)
      if (!set[p] && types[p].isPrimitive()) values[p] = convert(Lisp.NIL, types[p]);
    return values;
  }

  private static boolean isKeyword(LispObject arg) {
    return arg instanceof Symbol && ((Symbol)arg).getPackage() == Lisp.PACKAGE_KEYWORD;
  }

  static Object convert(LispObject arg, Class<?> type) {
    if (type == boolean.class || type == Boolean.class) return arg != Lisp.NIL;
    Object o = arg.javaInstance();
    if (o instanceof Number || (o == null && type.isPrimitive())) {
      Number n = o == null ? 0 : (Number)o;
      if (type == int.class || type == Integer.class) return n.intValue();
      if (type == short.class || type == Short.class) return n.shortValue();
      if (type == long.class || type == Long.class) return n.longValue();
      if (type == double.class || type == Double.class) return n.doubleValue();
    }
    return o;
  }

  public void println(String tag, String message) {
    String line = "[" + tag + "] " + message;
    if (primaryUI != null) primaryUI.println(line);
    else System.out.println(line);
  }

  public void println(String tag, String message, Throwable e) {
    println(tag, message + ": " + e);
  }

  /** Runs r on another thread after ms milliseconds. */
  public void defer(Runnable r, long ms) {
    timer.schedule(r, Math.max(0, ms), TimeUnit.MILLISECONDS);
  }
}

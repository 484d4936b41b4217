/*
 * Turns one input sentence into candidate queries by trying each consistent choice of word per
 * sentence unit and parsing each choice into linked phrases. analyze() splits the sentence through
 * Analyzer, then selectWords recurses unit by unit, marking a selected word in each Unit and
 * narrowing the choices to one table and field cluster. At the last unit, selectUnits serializes
 * the current selection, builds phrases with parsePhrases and hands them to a PhraseAnalyzer that
 * appends to results. parsePhrases groups units into phrases, and linkPhrases then rewrites that
 * list in a fixed order. analyze returns results when any combination succeeded, otherwise the
 * errors recorded from SearchExceptions.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.ArrayList;

/**
 * 
 * SentenceParser 转换语句的处理类
 *
 */
class SentenceParser {
	/**
	 * Supplies the logic metadata and the default conjunction word used when a new AND group has
	 * to be created.
	 */
	private Lexicon lexicon;
	private String sentence;
	/**
	 * Set by analyze() and null until then; each Unit holds its candidate words plus the currently
	 * selected one, which selectWords overwrites as it backtracks.
	 */
	private Unit[] units;

	/**
	 * Both lists are never cleared, so a second analyze() call on the same instance adds to the
	 * entries from the first; errors is returned only when results is empty.
	 */
	private ArrayList<QueryInfo> results = new ArrayList<QueryInfo>();
	private ArrayList<QueryInfo> errors = new ArrayList<QueryInfo>();

	public SentenceParser(Lexicon lexicon, String sentence) {
		this.lexicon = lexicon;
		this.sentence = sentence;
	}

	public String getSentence() {
		return sentence;
	}

	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

	public LogicMetaData getLogicMetaData() {
		return lexicon.getLogicMetaData();
	}

	public Lexicon getLexicon() {
		return lexicon;
	}

	public Unit[] getUnits() {
		return units;
	}

	/**
	 * Builds a JSON array by letting each unit append its own JSON, separated by commas; zero
	 * units give "[]". It reflects the words selected at the moment of the call, which is why
	 * selectUnits calls it before parsing.
	 */
	public static String toWordsJSON(Unit[] units) {
		StringBuffer wordsBuffer = new StringBuffer(256);
		wordsBuffer.append('[');

		for (int i = 0, count = units.length; i < count; ++i) {
			if (i > 0) {
				wordsBuffer.append(',');
			}

			units[i].toJSON(wordsBuffer);
		}

		wordsBuffer.append(']');
		return wordsBuffer.toString();
	}

	/**
	 * Backtracking enumeration: for the unit at unitIndex, selects each acceptable candidate word
	 * in turn and recurses to the next unit, so every path that reaches the last unit calls
	 * selectUnits once with a full selection. table is the table fixed by earlier words (null
	 * means none yet) and leftFieldCluster is the cluster carried from the previous word.
	 * units[unitIndex] is read directly, so at least one unit is required. Example: unit A has
	 * words of tables T1 and T2 and unit B only a T1 word with no shared cluster; A's T1 word
	 * leads to selectUnits, while A's T2 word finds nothing acceptable at B.
	 */
	private void selectWords(Unit[] units, Table table, FieldCluster leftFieldCluster, int unitIndex) {
		Unit unit = units[unitIndex];
		int next = unitIndex + 1;

		if (next < units.length) {
			boolean sign;

			// A word in the same field cluster as the previous one takes priority: every such word
			// is tried, and if at least one exists, the table-based alternatives below are skipped
			// for this unit.
			if (leftFieldCluster != null) {
				// 有左侧单词对象，寻找相同的字段簇，命中就直接选定，不用再分层逐个尝试
				sign = false;

				// 找相同的字段簇的单词
				for (int i = 0, wordCount = unit.getWordCount(); i < wordCount; ++i) {
					Word word = unit.getWord(i);

					if (word.getFieldCluster() == leftFieldCluster) {
						// 找到了相同的字段簇的单词
						sign = true;
						unit.selectWord(i);
						selectWords(units, table, leftFieldCluster, next);
					}
				}

				if (sign) {
					// 找到了相同的字段簇的单词就不找了
					return;
				}
			}

			for (int i = 0, wordCount = unit.getWordCount(); i < wordCount; ++i) {
				Word word = unit.getWord(i);
				Table curTable = word.getTable();
				FieldCluster curFieldCluster = word.getFieldCluster();

				// With no table yet, any word is allowed and fixes the table (possibly still null)
				// and the cluster for the rest of the path. A UselessWord passes both along
				// unchanged, and a word without a table keeps the table but replaces the cluster
				// with its own, which may be null. A word from another table is never selected,
				// which prunes that path.
				if (table == null) {
					// 前面没有指定表，表就任意
					unit.selectWord(i);
					selectWords(units, curTable, curFieldCluster, next);
				} else if (word instanceof UselessWord) {
					// 没用的单词，表任意
					unit.selectWord(i);
					selectWords(units, table, leftFieldCluster, next);
				} else if (curTable == null) {
					unit.selectWord(i);
					selectWords(units, table, curFieldCluster, next);
				} else if (curTable == table) {
					unit.selectWord(i);
					selectWords(units, table, curFieldCluster, next);
				}
			}
		} else {
			// 最后一个句子单元
			boolean sign;

			// Last unit: the same selection rules apply, but each accepted word completes a
			// combination and triggers selectUnits instead of recursing. Here a UselessWord gets
			// no special case and goes through the table tests like any other word.
			if (leftFieldCluster != null) {
				// 有左侧单词对象，寻找相同的字段簇，命中就直接选定，不用再分层逐个尝试
				sign = false;

				// 找相同的字段簇的单词
				for (int i = 0, wordCount = unit.getWordCount(); i < wordCount; ++i) {
					Word word = unit.getWord(i);

					if (word.getFieldCluster() == leftFieldCluster) {
						// 找到了相同的字段簇的单词
						sign = true;
						unit.selectWord(i);
						selectUnits(units, table);
					}
				}

				if (sign) {
					// 找到了相同的字段簇的单词就不找了
					return;
				}
			}

			for (int i = 0, wordCount = unit.getWordCount(); i < wordCount; ++i) {
				Word word = unit.getWord(i);
				Table curTable = word.getTable();

				if (table == null) {
					// 前面没有指定表，表就任意
					unit.selectWord(i);
					selectUnits(units, curTable);
				} else if (curTable == null) {
					// 不是表字段
					unit.selectWord(i);
					selectUnits(units, table);
				} else if (curTable == table) {
					// 符合前面表的要求
					unit.selectWord(i);
					selectUnits(units, table);
				}
			}
		}
	}

	/**
	 * Parses the current selection and passes it on; table is the one fixed along this path and
	 * may be null. A SearchException is stored in errors together with the words JSON, and any
	 * other exception is swallowed, so that combination leaves no record at all.
	 */
	private void selectUnits(Unit[] units, Table table) {
		String wordsJSON = toWordsJSON(units);

		try {
			ArrayList<Phrase> phraseList = parsePhrases(units, 0, units.length);
			PhraseAnalyzer phraseAnalyzer = new PhraseAnalyzer(this, phraseList, wordsJSON, table);
			phraseAnalyzer.analyze(results);
		} catch (SearchException se) {
			QueryInfo qi = new QueryInfo(wordsJSON, se.getMessage());
			errors.add(qi);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Public entry point: returns results if any combination produced a query, otherwise the
	 * collected errors, which may be empty.
	 */
	public ArrayList<QueryInfo> analyze() {
		// 将语句拆分成句子单元
		units = Analyzer.splitSentence(sentence, lexicon);
		// Starts with no table and no cluster, so the first unit's words are unconstrained.
		selectWords(units, null, null, 0);

		if (results.size() > 0) {
			return results;
		} else {
			return errors;
		}
	}

	/**
	 * Each step only inspects neighbouring phrases, and each removal of an AggrPhrase,
	 * RelationPhrase, ClusterPhrase or FieldPhrase changes which phrases are adjacent, so
	 * reordering these calls changes the outcome. The second combineValues can merge value phrases
	 * left next to each other once attachCompares has removed the relation phrases between them.
	 */
	private void linkPhrases(ArrayList<Phrase> phraseList) {
		attachAggregates(phraseList);
		combineValues(phraseList);
		attachCompares(phraseList);
		combineValues(phraseList);
		attachLimits(phraseList);
		combinePhrases(phraseList);
	}

	/**
	 * Returns the index of the right paren matching the left paren at start, counting nested
	 * pairs, or end when no match lies before end. Example: units ( a ( b ) c ) with start 0: the
	 * depth rises to 1 at index 2, falls back to 0 at index 4, and index 6 is returned.
	 */
	public static int scanParen(Unit[] units, int start, int end) {
		int deep = 0;

		for (int i = start + 1; i < end; ++i) {
			if (units[i] instanceof ParenUnit) {
				ParenUnit parenUnit = (ParenUnit) units[i];

				if (parenUnit.isLeftParen()) {
					deep++;
				} else {
					if (deep == 0) {
						return i;
					} else {
						deep--;
					}
				}
			}
		}

		return end;
	}

	/**
	 * Builds the phrase list for units in [start, end). A parenthesized group is parsed and linked
	 * on its own by the recursive call, then its phrases are spliced in flat, so parentheses only
	 * decide which phrases get linked together first. A stray right paren is skipped. After the
	 * loop, the whole level, including the spliced phrases, goes through linkPhrases again.
	 */
	private ArrayList<Phrase> parsePhrases(Unit[] units, int start, int end) {
		ArrayList<Phrase> phraseList = new ArrayList<Phrase>();

		// 词组划分
		for (int i = start; i < end;) {
			if (units[i] instanceof ParenUnit) {
				ParenUnit parenUnit = (ParenUnit) units[i];

				if (parenUnit.isLeftParen()) {
					int rightParen = scanParen(units, i, end);
					ArrayList<Phrase> list = parsePhrases(units, i + 1, rightParen);
					phraseList.addAll(list);
					// With no matching paren, scanParen returns end, so i becomes end + 1 and the
					// loop stops after treating the rest of the range as the group.
					i = rightParen + 1;
				} else {
					i++;
				}
			} else {
				// createPhrase returns the index after the units it consumed, which is at least i
				// + 1, so the loop always advances.
				i = createPhrase(units, i, phraseList);
			}
		}

		linkPhrases(phraseList);
		return phraseList;
	}

	/**
	 * Dispatches on the selected word's type, tested in the order written. Most kinds make a
	 * one-unit phrase, while table, field and aggregate words go to helpers that may span more
	 * units. A selected word matching none of these types yields no phrase, and its unit is simply
	 * skipped.
	 */
	private int createPhrase(Unit[] units, int i, ArrayList<Phrase> phraseList) {
		Unit unit = units[i];
		Word word = unit.getSelectedWord();

		if (word instanceof PhraseEndWord) {
			EndPhrase phrase = new EndPhrase(units, i, i + 1);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof DimWord) {
			DimPhrase phrase = new DimPhrase(units, i, i + 1, (DimWord) word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof TableWord) {
			return createTablePhrase(units, i, phraseList);
		} else if (word instanceof FieldWord) {
			return createFieldPhrase(units, i, phraseList);
		} else if (word instanceof AggrWord) {
			return createAggrPhrase(units, i, phraseList);
		} else if (word instanceof RelationWord) {
			RelationPhrase phrase = new RelationPhrase(units, i, i + 1, (RelationWord) word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof ConjWord) {
			ConjPhrase phrase = new ConjPhrase(units, i, i + 1, (ConjWord) word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof ConstWord) {
			ConstPhrase phrase = new ConstPhrase(units, i, i + 1, (ConstWord) word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof ValueWord) {
			ValuePhrase phrase = new ValuePhrase(units, i, i + 1, (ValueWord) word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof ClusterWord) {
			ClusterPhrase phrase = new ClusterPhrase(units, i, i + 1, (ClusterWord) word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof UnknownWord) {
			UnknownPhrase phrase = new UnknownPhrase(units, i, i + 1, (UnknownWord) word);
			phraseList.add(phrase);
			return i + 1;
		} else {
			return i + 1;
		}
	}

	/**
	 * Consumes the table word, any UselessWord units after it, and one FieldWord if that comes
	 * next. Example: table, useless, field, value gives a FieldPhrase over units 0 to 3 and
	 * returns 3. Table, useless, value gives one over units 0 to 2 with a null field word, leaving
	 * the value to become the next phrase.
	 */
	private int createTablePhrase(Unit[] units, int i, ArrayList<Phrase> phraseList) {
		TableWord tableWord = (TableWord) units[i].getSelectedWord();
		int len = units.length;
		int next = i + 1;
		FieldWord fieldWord = null;

		// 跳过无用的单词，找表后面的字段
		for (; next < len; ++next) {
			Word nextWord = units[next].getSelectedWord();

			if (nextWord instanceof FieldWord) {
				fieldWord = (FieldWord) nextWord;
				next++;
				break;
			} else if (!(nextWord instanceof UselessWord)) {
				break;
			}
		}

		FieldPhrase phrase = new FieldPhrase(units, i, next, tableWord, fieldWord);
		phraseList.add(phrase);
		return next;
	}

	private int createFieldPhrase(Unit[] units, int i, ArrayList<Phrase> phraseList) {
		FieldWord fieldWord = (FieldWord) units[i].getSelectedWord();
		int next = i + 1;

		FieldPhrase phrase = new FieldPhrase(units, i, next, fieldWord);
		phraseList.add(phrase);
		return next;
	}

	/**
	 * Aggregate words of type 3 or 4 may take a numeric argument: after skipping UselessWord
	 * units, a numeric ValueWord is consumed and its name kept as countParam. A non-numeric value
	 * stops the scan without being consumed, though any skipped useless units still fall inside
	 * the aggregate's range.
	 */
	private int createAggrPhrase(Unit[] units, int i, ArrayList<Phrase> phraseList) {
		AggrWord aggrWord = (AggrWord) units[i].getSelectedWord();
		int next = i + 1;
		int type = aggrWord.getType();
		String countParam = null;

		if (type == 3 || type == 4) {
			// 这类聚合单词后面可以跟一个数字作为参数
			int len = units.length;

			for (; next < len; ++next) {
				Word nextWord = units[next].getSelectedWord();

				if (nextWord instanceof ValueWord) {
					ValueWord valueWord = (ValueWord) nextWord;

					if (valueWord.isNumber()) {
						// 值为数字时作为参数
						countParam = valueWord.getName();
						next++;
					}

					break;
				} else if (!(nextWord instanceof UselessWord)) {
					break;
				}
			}
		}

		AggrPhrase phrase = new AggrPhrase(units, i, next, aggrWord, countParam);
		phraseList.add(phrase);
		return next;
	}

	// 绑定聚合函数
	private void attachAggregates(ArrayList<Phrase> phraseList) {
		// Moves each AggrPhrase onto a neighbouring FieldPhrase that accepts it, then removes the
		// aggregate from the list. PS_LEFT looks right, PS_RIGHT looks left, and any other style
		// tries the left field first and then the right. An aggregate whose neighbour is not a
		// field, or whose field rejects it, stays in the list.
		for (int i = 0, size = phraseList.size(); i < size; ++i) {
			Phrase phrase = phraseList.get(i);

			if (phrase instanceof AggrPhrase) {
				// 找聚合函数修饰的字段
				AggrPhrase aggr = (AggrPhrase) phrase;
				int ps = aggr.getPositionStyle();

				if (ps == Word.PS_LEFT) {
					// 前置取后一个字段
					if (i + 1 == size) {
						// 后面没有词组了
						return;
					}

					phrase = phraseList.get(i + 1);

					if (phrase instanceof FieldPhrase) {
						FieldPhrase field = (FieldPhrase) phrase;

						if (!field.isValidAggr(aggr)) {
							// 字段不合法，继续往下找
							continue;
						}

						field.setAggrPhrase(aggr);
						// After remove(i), the field shifts into slot i, and the loop's ++i steps
						// past it.
						phraseList.remove(i);
						size--;
					}
				} else if (ps == Word.PS_RIGHT) {
					// 后置取前一个字段
					if (i == 0) {
						// 聚合函数出现在第一个单词就不处理
						continue;
					}

					phrase = phraseList.get(i - 1);

					if (phrase instanceof FieldPhrase) {
						FieldPhrase field = (FieldPhrase) phrase;

						if (!field.isValidAggr(aggr)) {
							continue;
						}

						field.setAggrPhrase(aggr);
						phraseList.remove(i);
						size--;
						// remove(i) pulls the next phrase into slot i, so i-- together with ++i
						// makes that phrase the next one examined.
						i--;
					}
				} else {
					// 有前置词或后置词都可以
					boolean sign = true;

					if (i > 0) {
						// 先尝试前一个字段
						Phrase phraseBefore = phraseList.get(i - 1);

						if (phraseBefore instanceof FieldPhrase) {
							FieldPhrase field = (FieldPhrase) phraseBefore;

							if (field.isValidAggr(aggr)) {
								// 字段合法，用它
								field.setAggrPhrase(aggr);
								phraseList.remove(i);
								size--;
								sign = false;
								i--;
							}
						}
					}

					// sign stays true only when no preceding field took the aggregate.
					if (sign) {
						if (i + 1 == size) {
							// 后面没有词组了
							return;
						}

						// 前置取后一个字段
						phrase = phraseList.get(i + 1);

						if (phrase instanceof FieldPhrase) {
							FieldPhrase field = (FieldPhrase) phrase;

							if (!field.isValidAggr(aggr)) {
								// 字段不合法，继续往下找
								continue;
							}

							field.setAggrPhrase(aggr);
							phraseList.remove(i);
							size--;
						}
					}
				}
			}
		}
	}

	// 合并连续的值词组
	private void combineValues(ArrayList<Phrase> phraseList) {
		// Merges each ValuePhrase with the phrases that follow it, either directly while
		// canCombine accepts them, or across a ConjPhrase of the same conjunction type when a
		// combinable value follows it; that conjunction is then recorded on the merged phrase.
		// Example: V1, Conj, V2, Field with compatible parts becomes V1 (now holding V2 and the
		// conjunction), Field.
		for (int i = 0, size = phraseList.size(); i < size; ++i) {
			Phrase phrase = phraseList.get(i);

			if (phrase instanceof ValuePhrase) {
				ValuePhrase valuePhrase = (ValuePhrase) phrase;

				for (int p = i + 1; p < size;) {
					Phrase next = phraseList.get(p);

					if (valuePhrase.canCombine(next)) {
						size--;
						phraseList.remove(p);
						valuePhrase.combineValue(next);
					} else if (next instanceof ConjPhrase && p + 1 < size) {
						ConjPhrase conjPhrase = (ConjPhrase) next;
						ConjWord conjWord = conjPhrase.getConjWord();

						if (valuePhrase.isSameConjType(conjWord)) {
							next = phraseList.get(p + 1);

							if (next instanceof ValuePhrase && valuePhrase.canCombine(next)) {
								size -= 2;
								// Both removes use index p because the first one shifts the value
								// phrase down into p.
								phraseList.remove(p);
								phraseList.remove(p);
								valuePhrase.setConjWord(conjWord);
								valuePhrase.combineValue(next);
							} else {
								break;
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}
			}
		}
	}

	// 挂接限制词组和字段词组
	private void attachLimits(ArrayList<Phrase> phraseList) {
		// Works in two passes. The first removes each ClusterPhrase after applying it as a limit
		// to the value phrases it governs. The second attaches a FieldPhrase that has a field word
		// or an aggregate to the value phrases after it, and spreads a value across a run of
		// fields. Structural mismatches in the first pass throw an RQException carrying the
		// phrase's start position.
		int size = phraseList.size();

		for (int i = 0; i < size;) {
			Phrase phrase = phraseList.get(i);

			if (phrase instanceof ClusterPhrase) {
				ClusterPhrase verbPhrase = (ClusterPhrase) phrase;
				ValuePhrase vp;

				// A postfix cluster must limit the value just before it. It then also limits
				// earlier values reached across ConjPhrases, but stops at a value preceded by a
				// FieldPhrase, leaving that value to the field in the second pass.
				if (verbPhrase.getPositionStyle() == Word.PS_RIGHT) {
					// 修饰前面的值词组
					if (i == 0) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
					}

					phrase = phraseList.get(i - 1);

					if (phrase instanceof ValuePhrase) {
						vp = (ValuePhrase) phrase;

						if (!vp.setLimitPhrase(verbPhrase)) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
						}
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
					}

					for (int j = i - 2; j >= 0; --j) {
						phrase = phraseList.get(j);

						if (phrase instanceof ValuePhrase) {
							vp = (ValuePhrase) phrase;

							if (j != 0 && phraseList.get(j - 1) instanceof FieldPhrase) {
								// 值词组前面是字段词组，就不再修饰它了
								break;
							} else if (!vp.setLimitPhrase(verbPhrase)) {
								break;
							}
						} else if (phrase instanceof ConjPhrase) {
							continue;
						} else {
							break;
						}
					}

					// Removing the cluster at i moves the next phrase into i, so i is not
					// advanced.
					size--;
					phraseList.remove(i);
				} else {
					// 修饰后面的值词组
					if (i + 1 == size) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
					}

					// A prefix cluster limits the value right after it and further values reached
					// across ConjPhrases, but leaves any value followed by a postfix cluster to
					// that cluster.
					phrase = phraseList.get(i + 1);

					if (phrase instanceof ValuePhrase) {
						vp = (ValuePhrase) phrase;

						if (!vp.setLimitPhrase(verbPhrase)) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
						}
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
					}

					for (int j = i + 2; j < size; ++j) {
						phrase = phraseList.get(j);

						if (phrase instanceof ValuePhrase) {
							vp = (ValuePhrase) phrase;

							if (j + 1 == size) {
								if (!vp.setLimitPhrase(verbPhrase)) {
									break;
								}
							} else {
								Phrase next = phraseList.get(j + 1);

								if (next instanceof ClusterPhrase
										&& ((ClusterPhrase) next).getPositionStyle() == Word.PS_RIGHT) {
									// 值词组由后面的后置词组修饰
									break;
								} else if (!vp.setLimitPhrase(verbPhrase)) {
									break;
								}
							}
						} else if (phrase instanceof ConjPhrase) {
							continue;
						} else {
							break;
						}
					}

					size--;
					phraseList.remove(i);
					// After the removal, the first limited value sits at i, and i++ moves past it.
					i++;
				}
			} else {
				i++;
			}
		}

		// The loop stops at size - 1 because every case needs a phrase after the field.
		for (int i = 0; i < size - 1; ++i) {
			Phrase phrase = phraseList.get(i);

			if (phrase instanceof FieldPhrase) {
				FieldPhrase fieldPhrase = (FieldPhrase) phrase;

				if (fieldPhrase.getFieldWord() != null || fieldPhrase.getAggrPhrase() != null) {
					Phrase next = phraseList.get(i + 1);

					// Example: Field price, V1, Conj, V2, where V2 is a same-type filter of V1. V1
					// and V2 are both limited by price, V2 with selectField false, and the field
					// is removed, giving V1, Conj, V2.
					if (next instanceof ValuePhrase) {
						ValuePhrase vp = (ValuePhrase) next;

						if (vp.setLimitPhrase(fieldPhrase)) {
							for (int j = i + 2; j < size; ++j) {
								phrase = phraseList.get(j);

								if (phrase.isSameTypeFilter(vp)) {
									vp = (ValuePhrase) phrase;

									if (vp.setLimitPhrase(fieldPhrase)) {
										vp.setSelectField(false);
									} else {
										break;
									}
								} else if (phrase instanceof ConjPhrase) {
									continue;
								} else {
									break;
								}
							}

							size--;
							phraseList.remove(i);
						}
					} else {
						// 连续的多个字段后面跟着值词组
						int j = i + 1;
						ValuePhrase vp = null;

						while (true) {
							if (next instanceof FieldPhrase) {
								// 连续的字段名
								if (++j < size) {
									next = phraseList.get(j);
									continue;
								}
							} else if (next instanceof ConjPhrase) {
								// 字段名之间的连接词
								j++;

								if (j + 1 < size) {
									next = phraseList.get(j);

									if (next instanceof FieldPhrase) {
										j++;
										next = phraseList.get(j);
										continue;
									}
								}
							} else if (next instanceof ValuePhrase) {
								vp = (ValuePhrase) next;
							}

							break;
						}

						if (vp == null) {
							continue;
						}

						// 值词组前面是离它最近的字段
						int lastField = j - 1;

						// Because vp is accepted only directly after a field, slot j - 1 holds
						// that nearest field.
						fieldPhrase = (FieldPhrase) phraseList.get(lastField);
						ArrayList<Phrase> valueList = new ArrayList<Phrase>();
						// The copy is made before setLimitPhrase changes vp, and it is the
						// template that the earlier fields later receive.
						ValuePhrase clone = vp.newInstance();

						if (vp.setLimitPhrase(fieldPhrase)) {
							valueList.add(clone);
							size--;
							// Removing the nearest field shifts vp down to lastField and leaves j
							// at the phrase after it.
							phraseList.remove(lastField);

							// 取出后面同类的值词组和连接词
							for (; j < size; ++j) {
								phrase = phraseList.get(j);

								if (phrase.isSameTypeFilter(clone)) {
									vp = (ValuePhrase) phrase;
									clone = vp.newInstance();

									if (vp.setLimitPhrase(fieldPhrase)) {
										valueList.add(clone);
										vp.setSelectField(false);
									} else {
										break;
									}
								} else if (phrase instanceof ConjPhrase) {
									valueList.add(((ConjPhrase) phrase).newInstance());
								} else {
									break;
								}
							}

							int valueCount = valueList.size();

							// Without this, a trailing conjunction would be copied after each
							// earlier field with nothing to join.
							if (valueList.get(valueCount - 1) instanceof ConjPhrase) {
								// 去掉后面的连接词
								valueList.remove(--valueCount);
							}

							// 寻找前置的字段名赋给克隆的词组
							for (int f = lastField - 1; f >= i; --f) {
								// Walks back to i. Each earlier FieldPhrase is replaced by a fresh
								// copy of the first value limited by it, followed by copies of the
								// rest of valueList, while ConjPhrases between the fields stay in
								// place. Example with i at F1: F1, Conj, F2, V becomes V limited
								// by F1, Conj, V limited by F2.
								phrase = phraseList.get(f);

								if (phrase instanceof FieldPhrase) {
									fieldPhrase = (FieldPhrase) phrase;
									// 第一个克隆对象
									vp = (ValuePhrase) valueList.get(0);
									vp = vp.newInstance();

									if (vp.setLimitPhrase(fieldPhrase)) {
										phraseList.set(f, vp);

										for (int v = 1; v < valueCount; ++v) {
											phrase = valueList.get(v);

											if (phrase instanceof ValuePhrase) {
												// 每个克隆对象
												vp = (ValuePhrase) phrase;
												vp = vp.newInstance();
												vp.setLimitPhrase(fieldPhrase);
												vp.setSelectField(false);
												phraseList.add(f + v, vp);
											} else {
												phraseList.add(f + v, ((ConjPhrase) phrase).newInstance());
											}
										}
									} else {
										break;
									}
								}
							}

							// Skips the copies inserted for the field now at i; size is reread
							// because the insertions changed the list.
							i += valueCount;
							size = phraseList.size();
						}
					}
				}
			}
		}
	}

	// 挂接关系词组
	private void attachCompares(ArrayList<Phrase> phraseList) {
		// Folds each RelationPhrase into its operands. With a value operand, the relation word is
		// set on that ValuePhrase and the RelationPhrase is removed; a value that already has a
		// relation word is a syntax error. With field operands, two AbstractFieldPhrases become
		// the RelationPhrase's compare pair and are removed, leaving the RelationPhrase in their
		// place. A postfix relation takes both operands from its left; any other style takes one
		// from each side.
		for (int i = 0, size = phraseList.size(); i < size;) {
			Phrase phrase = phraseList.get(i);

			if (phrase instanceof RelationPhrase) {
				RelationPhrase rp = (RelationPhrase) phrase;

				if (rp.hasComparePhrase()) {
					// 已经合并好的就不再合并了
					i++;
					continue;
				}

				int ps = rp.getPositionStyle();

				if (ps == Word.PS_RIGHT) {
					// 后置关系词：修饰前面的值词组
					if (i == 0) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + rp.getStartPos());
					}

					Phrase left = phraseList.get(i - 1);

					if (left instanceof ValuePhrase) {
						ValuePhrase vp = (ValuePhrase) left;

						if (vp.getRelationWord() != null) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + rp.getStartPos());
						} else {
							vp.setRelationWord(rp.getRelationWord());
							phraseList.remove(i);
							size--;
						}
					} else if (left instanceof AbstractFieldPhrase) {
						// 前面两个参与对比的对象
						if (i - 1 == 0) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + rp.getStartPos());
						}

						Phrase left1 = phraseList.get(i - 2);

						if (left1 instanceof AbstractFieldPhrase) {
							rp.setComparePhrase((AbstractFieldPhrase) left1, (AbstractFieldPhrase) left);
							phraseList.remove(i - 1);
							phraseList.remove(i - 2);
							// After removing slots i - 1 and i - 2, the relation sits at i - 2, so
							// i - 1 is the phrase after it.
							i = i - 1;
							size -= 2;
						} else {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + rp.getStartPos());
						}
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + rp.getStartPos());
					}
				} else {
					// 前置关系词：修饰后面的值词组
					if (i + 1 == size) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + rp.getStartPos());
					}

					Phrase right = phraseList.get(i + 1);

					if (right instanceof ValuePhrase) {
						ValuePhrase vp = (ValuePhrase) right;

						if (vp.getRelationWord() != null) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + rp.getStartPos());
						} else {
							vp.setRelationWord(rp.getRelationWord());
							phraseList.remove(i);
							// The value now occupies slot i, and i++ moves past it.
							i++;
							size--;
						}
					} else if (right instanceof AbstractFieldPhrase) {
						// 两侧是参与对比的对象
						if (i == 0) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + rp.getStartPos());
						}

						Phrase left = phraseList.get(i - 1);

						if (left instanceof AbstractFieldPhrase) {
							rp.setComparePhrase((AbstractFieldPhrase) left, (AbstractFieldPhrase) right);
							phraseList.remove(i - 1);
							// Removing the left operand puts the relation at i - 1 and the right
							// operand at i, which this second remove takes; i then points past the
							// relation.
							phraseList.remove(i);
							size -= 2;
						} else {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + rp.getStartPos());
						}
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + rp.getStartPos());
					}
				}
			} else {
				i++;
			}
		}

	}

	// 合并连接词连接的条件，合并连续条件为相同字段的情况
	private void combineConjunctions(ArrayList<Phrase> phraseList, int start) {
		// Joins the relation phrases around each ConjPhrase into that ConjPhrase, working left to
		// right from start; a conjunction with more than one member counts as done. A conjunction
		// at start or at the end, or with operands that are not relations, throws an RQException.
		// EndPhrases on the left are removed. An EndPhrase on the right makes the call first
		// combine everything after it recursively, then join the result and return.
		for (int i = start, size = phraseList.size(); i < size;) {
			Phrase phrase = phraseList.get(i);

			if (phrase instanceof ConjPhrase) {
				ConjPhrase conjPhrase = (ConjPhrase) phrase;

				if (conjPhrase.getConjCount() > 1) {
					// 已经合并好的就不再合并了
					i++;
					continue;
				}

				Phrase left, right;

				// 合并条件
				if (conjPhrase.getRelation() == ConjWord.AND) {
					if (i == start || i + 1 == size) {
						// 连接词不能出现在开头或结尾
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
					}

					left = phraseList.get(i - 1);

					// Each EndPhrase removed shifts the conjunction one slot left, so i is
					// decremented before the removal.
					while (left instanceof EndPhrase) {
						i--;

						if (i == 0) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
						}

						phraseList.remove(i);
						size--;
						left = phraseList.get(i - 1);
					}

					if (left.isRelation() == false) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
					}

					right = phraseList.get(i + 1);

					if (right instanceof EndPhrase) {
						// 右侧是分隔词组，先合并右侧的条件
						phraseList.remove(i + 1);
						// The recursive call has processed everything to the right, so this call
						// returns after joining.
						combineConjunctions(phraseList, i + 1); // 从右侧进行合并
						size = phraseList.size();

						if (i + 1 == size) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
						}

						right = phraseList.get(i + 1);

						while (right instanceof EndPhrase) {
							phraseList.remove(i + 1);
							size--;

							if (i + 1 == size) {
								MessageManager mm = ParseMessage.get();
								throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
							}

							right = phraseList.get(i + 1);
						}

						if (right.isRelation() == false) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
						}

						conjPhrase.add(left);
						conjPhrase.add(right);
						phraseList.remove(i - 1);
						phraseList.remove(i);

						return;
					} else if (right.isRelation()) {
						// Consecutive AND conditions collect into one group: when left is already
						// an AND ConjPhrase, right joins it, and both this conjunction and right
						// are removed.
						if (left instanceof ConjPhrase && ((ConjPhrase) left).getRelation() == ConjWord.AND) {
							// 左侧已经是同类的连接词组
							((ConjPhrase) left).add(right);
							phraseList.remove(i);
							phraseList.remove(i);
							size -= 2;
						} else {
							conjPhrase.add(left);
							conjPhrase.add(right);
							phraseList.remove(i - 1);
							phraseList.remove(i);
							size -= 2;
						}
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
					}
				} else {
					if (i == start || i + 1 == size) {
						// 连接词不能出现在开头或结尾
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
					}

					left = phraseList.get(i - 1);

					while (left instanceof EndPhrase) {
						i--;

						if (i == 0) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
						}

						phraseList.remove(i);
						size--;
						left = phraseList.get(i - 1);
					}

					if (left.isRelation() == false) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
					}

					right = phraseList.get(i + 1);

					if (right instanceof EndPhrase) {
						// 右侧是分隔词组，先合并右侧的条件
						phraseList.remove(i + 1);
						combineConjunctions(phraseList, i + 1); // 从右侧进行合并
						size = phraseList.size();

						if (i + 1 == size) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
						}

						right = phraseList.get(i + 1);

						while (right instanceof EndPhrase) {
							phraseList.remove(i + 1);
							size--;

							if (i + 1 == size) {
								MessageManager mm = ParseMessage.get();
								throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
							}

							right = phraseList.get(i + 1);
						}

						if (right.isRelation() == false) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
						}

						conjPhrase.add(left);
						conjPhrase.add(right);
						phraseList.remove(i - 1);
						phraseList.remove(i);

						return;
					} else if (right.isRelation()) {
						// When left is already an OR group, right joins it, after first being
						// gathered into an AND group with any AND conjunctions and relation
						// phrases that follow it, so AND binds tighter than OR. A newly made group
						// uses the lexicon's default conjunction word.
						if (left instanceof ConjPhrase && ((ConjPhrase) left).getRelation() == ConjWord.OR) {
							// 右侧连续的and条件合成一组，并入左侧的连接词组
							ConjPhrase rightAnd = null;

							for (int j = i + 2; j < size;) {
								phrase = phraseList.get(j);

								if (phrase instanceof ConjPhrase) {
									ConjPhrase rightConj = (ConjPhrase) phrase;

									if (rightConj.getRelation() == ConjWord.AND) {
										if (rightAnd == null) {
											rightAnd = rightConj;
										}

										rightAnd.add(right);
										phraseList.remove(j);
										size--;
									} else {
										break;
									}
								} else if (phrase.isRelation()) {
									if (rightAnd == null) {
										rightAnd = new ConjPhrase(null, -1, -1, lexicon.getDefaultConjWord());
										rightAnd.add(right);
									}

									rightAnd.add(phrase);
									phraseList.remove(j);
									size--;
								} else {
									break;
								}
							}

							if (rightAnd == null) {
								((ConjPhrase) left).add(right);
							} else {
								((ConjPhrase) left).add(rightAnd);
							}

							phraseList.remove(i);
							phraseList.remove(i);
							size -= 2;
						} else {
							// 字段相同的条件并入同一个连接词组
							if (left.isSameFieldFilter(right)) {
								conjPhrase.add(left);
								conjPhrase.add(right);
								phraseList.remove(i - 1);
								phraseList.remove(i);
								int j = i - 2;

								while (j >= 0) {
									phrase = phraseList.get(j);

									if (left.isSameFieldFilter(phrase)) {
										conjPhrase.addFirst(phrase);
										phraseList.remove(j);
										j--;
										i--;
										size--;
									} else {
										break;
									}
								}

								size -= 2;
							} else {
								// 下面找右侧是否连续有and条件
								ConjPhrase rightAnd = null;

								// Example: a, OR, b, AND, c reaching this point gathers b and c
								// into the AND conjunction, giving OR(a, AND(b, c)).
								for (int j = i + 2; j < size;) {
									phrase = phraseList.get(j);

									if (phrase instanceof ConjPhrase) {
										ConjPhrase rightConj = (ConjPhrase) phrase;

										if (rightConj.getRelation() == ConjWord.AND) {
											if (rightAnd == null) {
												rightAnd = rightConj;
											}

											rightAnd.add(right);
											phraseList.remove(j);
											size--;
										} else {
											break;
										}
									} else if (phrase.isRelation()) {
										if (rightAnd == null) {
											rightAnd = new ConjPhrase(null, -1, -1, lexicon.getDefaultConjWord());
											rightAnd.add(right);
										}

										rightAnd.add(phrase);
										phraseList.remove(j);
										size--;
									} else {
										break;
									}
								}

								// 下面找左侧是否连续有and条件
								ConjPhrase leftAnd = null;

								// Does the same gathering leftward; each removal before the
								// conjunction moves it back one slot, hence i--.
								for (int j = i - 2; j >= 0; --j) {
									phrase = phraseList.get(j);

									if (phrase instanceof ConjPhrase) {
										ConjPhrase leftConj = (ConjPhrase) phrase;

										if (leftConj.getRelation() == ConjWord.AND) {
											if (leftAnd == null) {
												leftAnd = leftConj;
											}

											leftAnd.add(left);
											phraseList.remove(j);
											i--;
											size--;
										} else {
											break;
										}
									} else if (phrase.isRelation()) {
										if (leftAnd == null) {
											leftAnd = new ConjPhrase(null, -1, -1, lexicon.getDefaultConjWord());
											leftAnd.add(phrase);
											leftAnd.add(left);
										} else {
											leftAnd.addFirst(phrase);
										}

										phraseList.remove(j);
										i--;
										size--;
									} else {
										break;
									}
								}

								if (leftAnd == null) {
									conjPhrase.add(left);
								} else {
									conjPhrase.add(leftAnd);
								}

								if (rightAnd == null) {
									conjPhrase.add(right);
								} else {
									conjPhrase.add(rightAnd);
								}

								// The original left and right phrases still sit beside the
								// conjunction even when they were wrapped in an AND group, so both
								// are removed here.
								phraseList.remove(i - 1);
								phraseList.remove(i);
								size -= 2;
							}
						}
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + phrase.getStartPos());
					}
				}
			} else {
				i++;
			}
		}
	}

	/**
	 * Runs combineConjunctions over the whole list, then drops the EndPhrases that remain, which
	 * served only as separators.
	 */
	private void combinePhrases(ArrayList<Phrase> phraseList) {
		// 合并连接词连接的条件
		combineConjunctions(phraseList, 0);

		// 清除分隔词组
		for (int i = 0, size = phraseList.size(); i < size; ++i) {
			Phrase phrase = phraseList.get(i);

			if (phrase instanceof EndPhrase) {
				phraseList.remove(i);
				size--;
				// i-- makes the loop re-examine the slot that the next phrase moved into.
				i--;
			}
		}
	}
}
